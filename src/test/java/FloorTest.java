/*
 * What stepping and looking do beyond warps and talk, played on the places WORLD.md gives them:
 * the damage floor, the door to the room on layer 1, the pit and the secret walls of the deep
 * cave (B2-B4, below the stairs down of B1), and the town's sign.
 */
import java.awt.image.BufferedImage;

import org.junit.Assert;
import org.junit.Test;

public class FloorTest {

	private static BattleMenu field;

	@Test
	public void damageFloorCostsOneHpAStepButNeverTheLast() throws Exception {
		// B1 above its stairs down (4, 21), then down them
		field = Phone.newGame();
		Phone.warp(2, 4, 20, 0);
		Phone.walk(Phone.DOWN, 1);
		Phone.at(28, 2, 5);
		Combatant[] party = Game.saveData.members;
		int hp = party[0].hp;
		party[1].hp = 2;
		Phone.walk(Phone.RIGHT, 3);
		Phone.at(28, 5, 5);
		Assert.assertEquals("three steps on tile 4", hp - 3, party[0].hp);
		Assert.assertEquals("not below 1", 1, party[1].hp);
	}

	@Test
	public void doorOpensOntoTheRoomOnTheOtherLayerAndClosesBehind() throws Exception {
		b2();
		Phone.walk(Phone.UP, 1);
		Phone.at(28, 2, 4);
		Assert.assertEquals("open", 14, tile(2, 4));
		Assert.assertEquals(1, Game.saveData.layer);
		Phone.walk(Phone.UP, 1);
		Phone.at(28, 2, 3);
		BufferedImage room = Phone.shot("floor-door-room");
		// The floor right of the party (lit: 0x706050), and the hermit above the party, who shows
		// on layer 1 only, against the floor right of him
		Assert.assertEquals("the floor in the alternate palette", 0x383028, room.getRGB(169, 110) & 0xFFFFFF);
		Assert.assertTrue("the hermit is drawn", differs(room, 152, 88, 168, 88));
		Phone.talk();
		Assert.assertTrue(String.valueOf(Phone.get(field, "dialogText")).startsWith("Shh"));
		Phone.walk(Phone.DOWN, 2);
		Phone.at(28, 2, 5);
		Assert.assertEquals("closed", 13, tile(2, 4));
		Assert.assertEquals(0, Game.saveData.layer);
	}

	@Test
	public void pitDropsThePartyToTheFloorBelow() throws Exception {
		b2();
		Phone.walk(Phone.RIGHT, 4);
		Phone.at(18, 1, 1);
	}

	@Test
	public void secretWallsLetThePartyThrough() throws Exception {
		field = Phone.newGame();
		Phone.warp(18, 1, 1, 0);
		// B3's tile 42 at (2, 1), then B4's tile 60 at (3, 1): walls on every other map
		Phone.walk(Phone.RIGHT, 2);
		Phone.at(18, 3, 1);
		Phone.walk(Phone.RIGHT, 1);
		Phone.at(10, 2, 1);
		Phone.walk(Phone.RIGHT, 2);
		Phone.at(10, 4, 1);
	}

	@Test
	public void townSignIsRead() throws Exception {
		// Right of the sign (6, 1), facing it
		field = Phone.newGame();
		Phone.warp(1, 7, 1, 1);
		Phone.talk();
		Assert.assertTrue(String.valueOf(Phone.get(field, "dialogText")).startsWith("RIVERTON"));
	}

	// A new game's party on B2 where its stairs from B1 lead, (2, 5)
	private static void b2() throws Exception {
		field = Phone.newGame();
		Phone.warp(28, 2, 5, 0);
	}

	private static int tile(int x, int y) throws Exception {
		return ((Number) Phone.call(field, "getTile", Integer.valueOf(x), Integer.valueOf(y))).intValue();
	}

	// Whether the 16x16 blocks at x, y and u, v differ
	private static boolean differs(BufferedImage image, int x, int y, int u, int v) {
		for (int i = 0; i < 256; i++) {
			if (image.getRGB(x + i % 16, y + i / 16) != image.getRGB(u + i % 16, v + i / 16)) {
				return true;
			}
		}
		return false;
	}
}
