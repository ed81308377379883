/*
 * The start: the save-slot browser comes up over three slots, and choosing an empty one starts a
 * new game from the packaged start save and runs the field.
 */
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	@Test
	public void emptySlotStartsTheField() throws Exception {
		Phone.browser();
		Assert.assertEquals("slots shown", 3, Phone.getInt(Game.class, "slotPreviewCount"));
		Assert.assertEquals("slot 1 is empty", 0, Game.playerSlots[0].members[0].maxHp);

		Phone.press(Phone.FIRE);
		Phone.waitUntil("field", new Phone.Condition() {
			public boolean holds() {
				return DataReader.current instanceof BattleMenu;
			}
		});
		final Game field = DataReader.current;
		Assert.assertSame("the chosen slot is played", Game.playerSlots[0], Game.saveData);
		Assert.assertTrue("the start save is read", Game.saveData.members[0].maxHp > 0);

		Phone.waitUntil("map (field state 2)", new Phone.Condition() {
			public boolean holds() {
				return field.currentIndex == 2;
			}
		});
		Phone.frames(30);
		Assert.assertSame("the field still runs", field, DataReader.current);
	}
}
