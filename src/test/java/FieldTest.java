/*
 * The field's jobs played with keys from a new game (WORLD.md gives the places): warps into and
 * out of the town and the cave and the return warp, talking, a chest, a shop, the inn with its
 * save, the church, the ship, a random encounter, the overview map and the ending. The world's
 * road (tile 38) has no encounters, so walks on it are not cut short.
 */
import org.junit.Assert;
import org.junit.Test;

public class FieldTest {

	private static BattleMenu field;

	@Test
	public void townAndCaveAreEnteredAndLeft() throws Exception {
		field = Phone.town();
		Phone.walkTo(0, 8, 10, Phone.DOWN, 2);
		Phone.walkTo(2, 2, 20, Phone.DOWN, 11, Phone.RIGHT, 10, Phone.UP, 2);
		Phone.walkTo(0, 18, 19, Phone.DOWN, 1);
	}

	@Test
	public void returnWarpTakesThePartyBackOutOfTheTown() throws Exception {
		field = Phone.town();
		Phone.menu();
		// Magic, Dara, her Return (level 5): the menu leaves with code 2 and script 4 runs
		Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE,
				Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.at(0, 8, 10);
		Assert.assertEquals("its use is spent", 0, Game.saveData.members[3].skillUses[4]);
	}

	@Test
	public void villagerTurnsToThePlayerAndTalks() throws Exception {
		field = Phone.town();
		Phone.walk(Phone.UP, 6);
		int[] villagerX = (int[]) Phone.get(field, "actorX");
		int[] villagerY = (int[]) Phone.get(field, "actorY");
		// He wanders: step towards him until he stands next to the player, then face him
		for (int i = 0; i < 60 && Phone.getInt(field, "talkTarget") < 0; i++) {
			int dx = villagerX[0] - Phone.pos()[0];
			int dy = villagerY[0] - Phone.pos()[1];
			int key = Math.abs(dx) > Math.abs(dy) ? dx > 0 ? Phone.RIGHT : Phone.LEFT : dy > 0 ? Phone.DOWN : Phone.UP;
			Phone.hold(key, 1);
			if (Math.abs(dx) + Math.abs(dy) == 1) {
				Phone.press(Phone.FIRE);
				Phone.frames(2);
			}
		}
		Assert.assertEquals("the villager is talked to", 0, Phone.getInt(field, "talkTarget"));
		Assert.assertEquals("he faces the player", (Phone.pos()[2] + 2) % 4, ((int[]) Phone.get(field, "actorDirection"))[0]);
		Assert.assertEquals("his dialog is open", 10, Phone.getInt(field, "scriptCommand"));
		Phone.talk();
	}

	@Test
	public void chestGivesItsItemOnce() throws Exception {
		field = Phone.town();
		Phone.walk(Phone.UP, 7, Phone.LEFT, 7, Phone.UP, 3);
		int potions = Phone.count(1);
		Phone.talk();
		Assert.assertEquals("two potions more", potions + 2, Phone.count(1));
		Assert.assertTrue("the chest is taken", Game.saveData.itemsTaken[0]);
		Phone.talk();
		Assert.assertEquals("an empty chest gives nothing", potions + 2, Phone.count(1));
	}

	@Test
	public void shopSellsADaggerAndBuysAPotion() throws Exception {
		field = Phone.town();
		Phone.walk(Phone.LEFT, 6, Phone.UP, 4);
		Phone.hold(Phone.LEFT, 1);
		int daggers = Phone.count(8);
		// The greeting, then Buy, the first weapon (Dagger, 60 gold), one, confirmed
		for (int i = 0; i < 12 && Game.saveData.gold == 300; i++) {
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals("gold drops by the price", 240, Game.saveData.gold);
		Assert.assertEquals("the dagger is held", daggers + 1, Phone.count(8));
		// After "Thank you!", with the cursor still, the Held box shows the new count
		Phone.waitUntil("the thanks over", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.getInt(field, "inputCooldown") == 0;
			}
		});
		Phone.frames(2);
		Assert.assertEquals("Held", daggers + 1, Phone.getInt(field, "heldCount"));
		// Back to Buy / Sell / Exit, then Sell the first held item, one
		for (int i = 0; i < 6 && Phone.getInt(field, "shopState") != 1; i++) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		Phone.press(Phone.DOWN);
		for (int i = 0; i < 8 && Game.saveData.gold == 240; i++) {
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals("a potion sells for half its price", 260, Game.saveData.gold);
	}

	@Test
	public void innRestsAndSavesAndTheSlotContinues() throws Exception {
		field = Phone.town();
		Phone.walk(Phone.RIGHT, 6, Phone.UP, 4);
		Phone.hold(Phone.LEFT, 1);
		Game.saveData.members[0].hp = 1;
		// Greeting, Rest, Yes: 10 gold; then the slot list, slot 1, Yes
		for (int i = 0; i < 12 && Game.saveData.gold == 300; i++) {
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals(290, Game.saveData.gold);
		Assert.assertEquals("hp is full", Game.saveData.members[0].maxHp, Game.saveData.members[0].hp);
		int slot = Game.activeMember;
		for (int i = 0; i < 20 && Phone.getInt(field, "innState") != 6; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.keys(Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		// Quit from the party menu (its last row): the slot browser shows the saved slot
		Phone.menu();
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE,
				Phone.UP, Phone.FIRE);
		Phone.browser();
		Assert.assertTrue("the slot is filled", Game.playerSlots[slot].members[0].maxHp > 0);
		Assert.assertEquals(slot, Game.getSelectedSlot());
		Phone.press(Phone.FIRE);
		field = Phone.running();
		Phone.at(1, 17, 10);
		Assert.assertEquals(290, Game.saveData.gold);
	}

	@Test
	public void churchRevivesAFallenMember() throws Exception {
		field = Phone.town();
		Phone.walk(Phone.RIGHT, 6, Phone.UP, 4);
		Phone.hold(Phone.RIGHT, 1);
		Combatant bree = Game.saveData.members[1];
		bree.status = 1;
		bree.hp = 0;
		// Greeting, Bree chosen, Yes: 20 gold
		for (int i = 0; i < 20 && bree.hp == 0; i++) {
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals("revived with 1 hp", 1, bree.hp);
		Assert.assertEquals(0, bree.status);
		Assert.assertEquals(280, Game.saveData.gold);
	}

	@Test
	public void harbourMasterGivesTheShipThatSailsToTheIsland() throws Exception {
		field = Phone.town();
		Phone.walk(Phone.RIGHT, 8, Phone.UP, 1);
		Phone.talk(Phone.RIGHT);
		Assert.assertTrue("the ship's flag", Game.saveData.flags[16]);
		Phone.walkTo(0, 8, 10, Phone.DOWN, 1, Phone.LEFT, 8, Phone.DOWN, 1);
		Phone.walkTo(0, 23, 12, Phone.DOWN, 2, Phone.RIGHT, 15);
		Assert.assertEquals("aboard", 2, Game.saveData.vehicle);
		Phone.walkTo(0, 25, 12, Phone.RIGHT, 2);
		Assert.assertEquals("landed on the island's dock", 0, Game.saveData.vehicle);
	}

	@Test
	public void walkingOffTheRoadMeetsABattle() throws Exception {
		field = Phone.newGame();
		Phone.walk(Phone.LEFT, 1);
		for (int i = 0; i < 200 && field.currentIndex == 2; i++) {
			Phone.walk(i % 2 == 0 ? Phone.LEFT : Phone.RIGHT, 1);
		}
		Phone.waitUntil("battle (field state 5)", new Phone.Condition() {
			public boolean holds() {
				return field.currentIndex == 5;
			}
		});
	}

	@Test
	public void overviewMapOpensZoomsAndCloses() throws Exception {
		field = Phone.newGame();
		Phone.press('0');
		Phone.state(16);
		Phone.frames(5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.frames(10);
		Assert.assertEquals("zoomed in", 1, Phone.getInt(field, "zoomIndex"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.state(2);
	}

	@Test
	public void finalBattleWonEndsTheGame() throws Exception {
		field = Phone.newGame();
		for (int member = 0; member < 4; member++) {
			Combatant c = Game.saveData.members[member];
			c.attack = c.defense = c.speed = 120;
			c.attackBase = 999;
			c.maxHp = c.hp = 999;
		}
		// Facing the master of the cave: his script's battle (record 123)
		Phone.warp(2, 20, 3, 2);
		for (int i = 0; i < 20 && field.currentIndex == 2; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.state(5);
		// His spells come in the order of his list, which holds Fire alone: turn after turn, each
		// spell he picks is Fire
		final Renderer battle = (Renderer) Phone.get(field, "renderer");
		Phone.waitUntil("the commands", new Phone.Condition() {
			public boolean holds() {
				return battle.currentIndex == 1;
			}
		});
		int[] queue = Renderer.actionQueue;
		int index = Renderer.actionIndex;
		int next = battle.targetIndex;
		int[] master = ((int[][]) Phone.get(Renderer.class, "unitStats"))[0];
		int[] kept = (int[]) master.clone();
		Renderer.actionQueue = new int[] { 4 };
		int spells = 0;
		for (int turn = 0; turn < 40; turn++) {
			Renderer.actionIndex = 0;
			Phone.call(battle, "stepTurn");
			if (master[30] == 1) {
				Assert.assertEquals("Fire", 33, master[9]);
				spells++;
			}
		}
		Assert.assertTrue("spells cast", spells > 1);
		Renderer.actionQueue = queue;
		Renderer.actionIndex = index;
		battle.targetIndex = next;
		System.arraycopy(kept, 0, master, 0, master.length);
		for (int i = 0; i < 300 && field.currentIndex == 5; i++) {
			Phone.press(Phone.FIRE);
		}
		// The closing text (right soft key skips it), then the last picture waits for the left one
		Phone.state(11);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.state(19);
		Assert.assertTrue(Game.saveData.flags[35]);
		Phone.press(Phone.SOFT_LEFT);
		Phone.browser();
	}
}
