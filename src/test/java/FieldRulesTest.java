/*
 * Rules the field's jobs rest on, called on a new game's field standing on the world at (8, 11):
 * passability on foot and by ship, the event-script opcodes (stack arithmetic, flags, jumps) run
 * by the script loop, and the encounter roll (the road, the growing chance, the counter after a
 * battle).
 */
import org.junit.Assert;
import org.junit.Test;

public class FieldRulesTest {

	@Test
	public void passableTilesOnFootAndAboard() throws Exception {
		BattleMenu field = Phone.field();
		PartySet save = Game.saveData;
		int[] ship = save.shipPos;
		short tile = save.tileUnderPlayer;
		// On foot the world passes tiles below 55: road and grass, not sea or mountains
		Assert.assertTrue(passable(field, 8, 11));
		Assert.assertTrue(passable(field, 7, 11));
		Assert.assertFalse(passable(field, 0, 0));
		Assert.assertFalse(passable(field, 17, 17));
		// The ship's tile: only once the ship is given, and only stepped onto from a dock
		Assert.assertFalse(passable(field, 23, 12));
		save.flags[16] = true;
		save.shipPos = new int[] { 23, 12, 3 };
		save.tileUnderPlayer = 5;
		try {
			Assert.assertTrue(passable(field, 23, 12));
			save.tileUnderPlayer = 10;
			Assert.assertFalse(passable(field, 23, 12));
			// Aboard: sea and docks, not land
			save.vehicle = 2;
			Assert.assertTrue(passable(field, 0, 0));
			Assert.assertTrue(passable(field, 22, 12));
			Assert.assertFalse(passable(field, 7, 11));
		} finally {
			save.vehicle = 0;
			save.flags[16] = false;
			save.shipPos = ship;
			save.tileUnderPlayer = tile;
		}
	}

	@Test
	public void scriptOpcodesComputeAndBranchOnFlags() throws Exception {
		BattleMenu field = Phone.field();
		// push 10, push 3, subtract, push 7, equal? -> flag 70; push flag 70, jump if set over
		// "flag 71 = 1"; push 99, store as gold; end
		byte[] script = { 11, 1, 0, 10, 11, 1, 0, 3, 13, 1, 11, 1, 0, 7, 13, 4, 12, 14, 70, 11, 0, 14, 70, 14, 0, 33, 11,
				1, 0, 1, 12, 14, 71, 11, 1, 0, 99, 12, 4, 16 };
		int gold = Game.saveData.gold;
		Phone.script(field, script);
		try {
			Assert.assertTrue("10 - 3 == 7", Game.saveData.flags[70]);
			Assert.assertFalse("jumped over", Game.saveData.flags[71]);
			Assert.assertEquals(99, Game.saveData.gold);
		} finally {
			Game.saveData.flags[70] = false;
			Game.saveData.gold = gold;
		}
	}

	@Test
	public void encountersGrowFromACounterButNeverOnTheRoad() throws Exception {
		BattleMenu field = Phone.field();
		int[] at = (int[]) Phone.get(field, "playerPos");
		int x = at[0];
		try {
			Phone.set(field, "encounterChance", Integer.valueOf(100));
			Assert.assertFalse("the road (tile 38) has none", roll(field));
			at[0] = 7;
			Assert.assertTrue("grass at a sure chance", roll(field));
			int after = Phone.getInt(field, "encounterChance");
			Assert.assertTrue("the counter restarts at -2 to -5", after <= -2 && after >= -5);
			Phone.set(field, "encounterChance", Integer.valueOf(-2));
			Assert.assertFalse(roll(field));
			Assert.assertEquals("one more a step", -1, Phone.getInt(field, "encounterChance"));
		} finally {
			at[0] = x;
			Phone.set(field, "encounterChance", Integer.valueOf(-5));
		}
	}

	private static boolean passable(BattleMenu field, int x, int y) throws Exception {
		return ((Boolean) Phone.call(field, "isPassable", Integer.valueOf(x), Integer.valueOf(y))).booleanValue();
	}

	private static boolean roll(BattleMenu field) throws Exception {
		return ((Boolean) Phone.call(field, "rollEncounter")).booleanValue();
	}
}
