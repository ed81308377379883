/*
 * The canoe and the airship played with keys from a new game (WORLD.md gives the places): the
 * town's boatman opens the river north of the town, where the party paddles, meets a river
 * battle and steps off onto the bank; the airship owner parks the airship east of the town gate,
 * which flies over mountains and the sea without battles and lands only on grass.
 */
import org.junit.Assert;
import org.junit.Test;

public class VehicleTest {

	private static BattleMenu field;

	@Test
	public void canoePaddlesTheRiverMeetsARiverBattleAndLeavesOnTheBank() throws Exception {
		field = Phone.town();
		Phone.walk(Phone.UP, 10, Phone.LEFT, 2);
		Phone.talk(Phone.UP);
		Assert.assertTrue("the river's flag", Game.saveData.flags[43]);
		Phone.walkTo(0, 8, 10, Phone.RIGHT, 2, Phone.DOWN, 11);
		Phone.walkTo(0, 10, 9, Phone.UP, 1, Phone.RIGHT, 2);
		Assert.assertEquals("in the canoe", 1, Game.saveData.vehicle);
		for (int step = 0; step < 200 && field.currentIndex == 2 && field.targetIndex == 2; step++) {
			Phone.walk(step % 20 < 10 ? Phone.RIGHT : Phone.LEFT, 1);
			Assert.assertEquals("along the river", 9, Phone.pos()[1]);
		}
		Phone.state(5);
		Game battle = (Game) Phone.get(field, "renderer");
		Assert.assertEquals("the river's background", 2, Phone.getInt(battle, "backgroundIndex"));
		int record = Phone.getInt(battle, "requestedBattle");
		Assert.assertTrue("a river zone's battle", record == 2 || record == 3);
		// A strong party ends the battle in one round
		for (int member = 0; member < 4; member++) {
			Game.saveData.members[member].attackBase = 999;
		}
		for (int press = 0; press < 300 && field.currentIndex != 2; press++) {
			Phone.press(Phone.FIRE);
		}
		int x = Phone.pos()[0];
		Phone.at(0, x, 9);
		Assert.assertEquals("still in the canoe", 1, Game.saveData.vehicle);
		Phone.walkTo(0, x, 10, Phone.DOWN, 1);
		Assert.assertEquals("on foot on the bank", 0, Game.saveData.vehicle);
	}

	@Test
	public void airshipFliesWithoutBattlesAndLandsOnlyOnGrass() throws Exception {
		field = Phone.town();
		Phone.walk(Phone.UP, 10);
		Phone.talk(Phone.UP);
		Assert.assertTrue("the airship's flag", Game.saveData.flags[26]);
		Phone.walkTo(0, 8, 10, Phone.DOWN, 11);
		Phone.walk(Phone.RIGHT, 1);
		Phone.press(Phone.FIRE);
		landed(3);
		fly(Phone.DOWN, 3);
		fly(Phone.RIGHT, 7);
		Phone.at(0, 16, 13);
		Phone.press(Phone.FIRE);
		landed(3);
		Phone.at(0, 16, 13);
		// Over the mountains round the cave, then out to sea
		fly(Phone.DOWN, 5);
		Phone.at(0, 16, 18);
		fly(Phone.RIGHT, 6);
		Phone.at(0, 22, 18);
		Phone.press(Phone.FIRE);
		landed(3);
		fly(Phone.LEFT, 1);
		Phone.press(Phone.FIRE);
		landed(0);
		Phone.at(0, 21, 18);
		Assert.assertEquals("the world position", 21, Game.saveData.worldPos[0]);
	}

	// Waits until the airship's take-off or landing has ended with the party in the vehicle
	private static void landed(final int vehicle) throws Exception {
		Phone.waitUntil("vehicle " + vehicle + " standing", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Game.saveData.vehicle == vehicle && Phone.getInt(field, "airshipState") == (vehicle == 3 ? 0 : 4);
			}
		});
	}

	// Flies n tiles; no step may start a battle
	private static void fly(int key, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Phone.walk(key, 1);
			Assert.assertEquals("no battle in the air", 2, field.targetIndex);
			Assert.assertEquals(3, Game.saveData.vehicle);
		}
	}
}
