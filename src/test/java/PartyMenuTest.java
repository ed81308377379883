/*
 * The party menu (field states 7 -> 21 -> 8): each row's job played with keys from the field, then
 * the rules the jobs rest on: inventory limits, equipment masks, who a healing skill may target
 * and the save record's round trip. Every job test opens the menu itself (a new game when none
 * runs), so the tests may run in any order.
 */
import java.io.ByteArrayInputStream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job test drives the menu only with key presses: open() brings a field to its map with the
 * menu at its top list (state 0), row() and item() turn a choice into DOWN, RIGHT and FIRE
 * presses, and waitUntil or partyMenu run frames until the game's data or the menu state shows the
 * result. The rule tests call the game's methods directly on the packaged start save that
 * startSave() puts in play, and restore the played party in finally, so the running game's party
 * stays as it was for later tests.
 */
public class PartyMenuTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	@Test
	public void potionHealsAMemberAndOneIsUsed() throws Exception {
		open();
		Combatant aldo = Game.saveData.members[0];
		// Lowering hp to 10 gives the heal room to show as a rise above 10.
		aldo.hp = 10;
		final int row = Game.findItemIndex(1);
		// The count is read before the menu acts, so the wait can compare against one less.
		final int count = Game.saveData.items[row][1];
		item(row);
		Phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		Phone.waitUntil("a potion used", new Phone.Condition() {
			public boolean holds() {
				return Game.saveData.items[row][1] == count - 1;
			}
		});
		Assert.assertTrue("hp raised, at most to the maximum", aldo.hp > 10 && aldo.hp <= aldo.maxHp);
	}

	@Test
	public void tentLeavesTheMenuAndTheCampHealsOnTheWorldMap() throws Exception {
		open();
		// The Game is captured here so the wait reads the same field's state, 2 meaning it stands
		// on its map again.
		final Game field = DataReader.current;
		final Combatant aldo = Game.saveData.members[0];
		aldo.hp = 10;
		final int row = Game.findItemIndex(4);
		final int count = Game.saveData.items[row][1];
		item(row);
		Phone.keys(Phone.FIRE, Phone.FIRE);
		Phone.waitUntil("camped, back on the map", new Phone.Condition() {
			public boolean holds() {
				return aldo.hp > 10 && field.currentIndex == 2;
			}
		});
		Assert.assertEquals("one tent used", count - 1, Game.saveData.items[row][1]);
	}

	@Test
	public void cureCastFromTheMenuHealsAndSpendsAUse() throws Exception {
		open();
		final Combatant aldo = Game.saveData.members[0];
		Combatant cole = Game.saveData.members[2];
		aldo.hp = 10;
		// Setting two uses lets the spend show as 2 dropping to 1.
		cole.skillUses[0] = 2;
		row(1);
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		Phone.waitUntil("Cure on the first member", new Phone.Condition() {
			public boolean holds() {
				return aldo.hp > 10;
			}
		});
		Assert.assertEquals("one use of level 1 spent", 1, cole.skillUses[0]);
	}

	@Test
	public void equippingAnAxeRaisesAttackAndReturnsTheSword() throws Exception {
		open();
		Game.addItem(11, 1);
		int attack = Game.getAttack(0);
		row(2);
		Phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		Phone.partyMenu(19);
		// weaponSlot holds the item number less 7, so the axe (item 11) reads 4.
		Assert.assertEquals("the axe is worn", 11 - 7, Game.saveData.members[0].weaponSlot);
		Assert.assertTrue("attack rises", Game.getAttack(0) > attack);
		Assert.assertTrue("the sword is back in the bag", Game.findItemIndex(9) != -1);
	}

	@Test
	public void orderSwapsTwoMembers() throws Exception {
		open();
		Combatant second = Game.saveData.members[1];
		final Combatant fourth = Game.saveData.members[3];
		row(4);
		// DOWN, FIRE picks the member at index 1, then two more DOWNs move the cursor to index 3
		// for the second pick.
		Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitUntil("the swap", new Phone.Condition() {
			public boolean holds() {
				return Game.saveData.members[1] == fourth;
			}
		});
		// assertSame checks that the very object moved, not an equal one.
		Assert.assertSame(second, Game.saveData.members[3]);
		Phone.partyMenu(10);
	}

	@Test
	public void optionChangedIsSavedInRecord4() throws Exception {
		open();
		int speed = Game.settingValues[0];
		row(5);
		// Up wraps round to the last row (language), then down comes back to text speed
		Phone.keys(Phone.UP, Phone.DOWN, Phone.RIGHT, Phone.SOFT_RIGHT);
		Phone.partyMenu(0);
		// The expected value flips between 0 and 1: a speed of 0 must read 1, and 1 must read 0.
		Assert.assertEquals("text speed changed", 1 - speed, Game.settingValues[0]);
		ByteArrayInputStream record = DataReader.openStream(4);
		// Record 4 holds one byte per setting, so the first byte read must be text speed.
		Assert.assertEquals("seven settings stored", 7, record.available());
		Assert.assertEquals(Game.settingValues[0], record.read());
	}

	@Test
	public void helpOpensATopicsPage() throws Exception {
		open();
		row(6);
		Phone.partyMenu(27);
		Phone.keys(Phone.DOWN, Phone.FIRE);
		Phone.partyMenu(28);
		// currentPage counts from 0, so the second topic is page 1.
		Assert.assertEquals("second topic", 1, Phone.getInt(Game.class, "currentPage"));
		Assert.assertTrue("its page is laid out", Game.pageHeight > 0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.partyMenu(27);
	}

	@Test
	public void quitSavesSlot3AndTheSlotBrowserComesBack() throws Exception {
		open();
		int gold = Game.saveData.gold;
		row(7);
		Phone.partyMenu(25);
		Phone.keys(Phone.UP, Phone.FIRE);
		Phone.waitUntil("slot browser", new Phone.Condition() {
			public boolean holds() throws Exception {
				// Phase 2 with no current field means the session has ended and the slot browser
				// is up.
				return Phone.phase() == 2 && DataReader.current == null;
			}
		});
		Assert.assertTrue("slot 3 stored", DataReader.openStream(3).available() > 0);
		Assert.assertEquals(gold, Game.loadSaveData(3).gold);
	}

	@Test
	public void inventoryCapsStacksAndCountsWornCopies() throws Exception {
		PartySet played = startSave();
		try {
			// The add of 200 succeeds but the stack stops at 99.
			Assert.assertTrue(Game.addItem(1, 200));
			Assert.assertEquals("stack capped", 99, Game.saveData.items[Game.findItemIndex(1)][1]);
			Assert.assertFalse("a full stack refuses more", Game.addItem(1, 1));
			// Item 0 marks an empty row, so this finds the first free one.
			int free = Game.findItemIndex(0);
			Assert.assertTrue(Game.addItem(9, 98));
			Assert.assertEquals("a new kind takes the first free row", free, Game.findItemIndex(9));
			// 98 in the bag plus one worn already reach the cap of 99, so one more is refused.
			Assert.assertFalse("98 in the bag and one worn", Game.addItem(9, 1));
			// Both adds of the key item report success, yet only one copy is kept.
			Assert.assertTrue(Game.addItem(89, 1) && Game.addItem(89, 1));
			Assert.assertEquals("a key item is held once", 0, Game.saveData.keyItems[1]);
			Game.saveData.gold = 990000;
			// From 990000 the add would pass the cap, so gold is clipped at 999999.
			Assert.assertTrue(Game.addItem(200, -1));
			Assert.assertEquals("gold capped", 999999, Game.saveData.gold);
			Assert.assertTrue(Game.removeItem(1, 99));
			Assert.assertEquals("an emptied stack frees its row", -1, Game.findItemIndex(1));
		} finally {
			Game.saveData = played;
		}
	}

	@Test
	public void equipmentFollowsJobMasks() throws Exception {
		PartySet played = startSave();
		try {
			Game.addItem(11, 1);
			// call matches by name and argument count, so the boxed ints reach the method's
			// parameters.
			Assert.assertNull("a thief may not take the axe", Phone.call(PartyScreen.class, "findEquippable", 1, 0));
			short[][] axes = (short[][]) Phone.call(PartyScreen.class, "findEquippable", 0, 0);
			Assert.assertEquals("the fighter may", 11, axes[0][0]);
		} finally {
			Game.saveData = played;
		}
	}

	@Test
	public void singleHealsNeedAHurtStandingTarget() throws Exception {
		PartySet played = startSave();
		try {
			Combatant aldo = Game.saveData.members[0];
			// At full hp the skill finds no one to heal.
			Assert.assertEquals("the potion's skill", Boolean.FALSE, Phone.call(PartyScreen.class, "canUseSkill", 0x5B, 0));
			aldo.hp = (short) (aldo.maxHp - 1);
			Assert.assertEquals(Boolean.TRUE, Phone.call(PartyScreen.class, "canUseSkill", 0x5B, 0));
			aldo.hp = 0;
			aldo.status = 1;
			Assert.assertEquals("not on a fallen member", Boolean.FALSE, Phone.call(PartyScreen.class, "canUseSkill", 0x5B, 0));
		} finally {
			Game.saveData = played;
		}
	}

	@Test
	public void saveRecordRoundTrip() throws Exception {
		PartySet played = startSave();
		try {
			PartySet set = Game.saveData;
			set.gold = 123456;
			set.members[1].hp = 7;
			set.members[1].status = 4;
			set.items[0][1] = 42;
			set.keyItems[0] = 89;
			set.flags[60] = true;
			set.worldPos[0] = 200;
			// A negative stackTop checks that signed values survive the record.
			set.stackTop = -1;
			Game.saveSlot(set, 3);
			((boolean[]) Phone.get(Game.class, "slotLoaded"))[3] = false;
			PartySet back = Game.loadSaveData(3);
			Assert.assertEquals(123456, back.gold);
			Assert.assertEquals(7, back.members[1].hp);
			Assert.assertEquals(4, back.members[1].status);
			// Names are arrays, so they are compared as text.
			Assert.assertEquals(DataReader.toText(set.members[1].name), DataReader.toText(back.members[1].name));
			Assert.assertEquals(42, back.items[0][1]);
			Assert.assertEquals(89, back.keyItems[0]);
			Assert.assertTrue(back.flags[60]);
			Assert.assertEquals(200, back.worldPos[0]);
			Assert.assertEquals(-1, back.stackTop);
		} finally {
			Game.saveData = played;
		}
	}

	// The party menu at its top list, opened on the field's map (a new game when none runs)
	private static void open() throws Exception {
		Game field = Phone.field();
		// State 8 is the party menu; up to 20 SOFT_RIGHT presses back out of one an earlier test
		// left open.
		for (int i = 0; i < 20 && field.currentIndex == 8; i++) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		Phone.state(2);
		Phone.menu();
		Phone.partyMenu(0);
	}

	// Opens the item list (Use) and moves the cursor onto item row n (two columns)
	private static void item(int row) throws Exception {
		Phone.keys(Phone.FIRE, Phone.FIRE);
		Phone.partyMenu(1);
		// Two items sit on each line: row 5 takes two DOWN presses, then RIGHT for the odd row.
		for (int i = 0; i < row / 2; i++) {
			Phone.press(Phone.DOWN);
		}
		if (row % 2 == 1) {
			Phone.press(Phone.RIGHT);
		}
	}

	// Chooses row n of the top list
	private static void row(int n) throws Exception {
		// n DOWN presses from the first row, then FIRE; row(7) is Quit.
		for (int i = 0; i < n; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	// Puts the packaged start save in play, as a new game does, and returns the party it replaced
	private static PartySet startSave() throws Exception {
		// Phase 2 or above means start-up is over, so the slots can be loaded.
		Phone.waitUntil("start-up", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.phase() >= 2;
			}
		});
		PartySet played = Game.saveData;
		Game.pendingLoad = 0;
		// Slot 0 is the packaged start save; the party it replaces goes back to the caller to
		// restore.
		Game.saveData = Game.loadSaveData(0);
		return played;
	}
}
