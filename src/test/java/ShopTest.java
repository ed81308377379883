/*
 * The shops of the top-right house in the town (WORLD.md): the white magic shop's rules, the
 * armour shop, the goods shop's one unit and its key item; the statuses and their cures; the
 * revive and status spells in battle.
 */
import org.junit.Assert;
import org.junit.Test;

public class ShopTest {

	@Test
	public void spellIsLearnedByItsJobOnceForItsPrice() throws Exception {
		BattleMenu field = shop(0, Phone.LEFT, 6);
		// The greeting (text 60 + message) is the inn's too: it speaks to both
		int greeting = 60 + Phone.getInt(field, "message");
		Assert.assertEquals("Welcome! How may I help you?", DataReader.toText(DataReader.loadString(greeting)));
		Combatant cole = Game.saveData.members[2];
		Game.saveData.gold = 100;
		// Buy, the fourth spell (Life, 250 gold): too dear
		Phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		idle(field, 7);
		Game.saveData.gold = 300;
		// Aldo may not learn it, Cole does
		Phone.keys(Phone.FIRE, Phone.FIRE);
		idle(field, 7);
		Assert.assertEquals("refused: no gold taken", 300, Game.saveData.gold);
		Phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		idle(field, 7);
		Assert.assertEquals(18, cole.skills[4][0]);
		Assert.assertEquals(50, Game.saveData.gold);
		Game.saveData.gold = 300;
		Phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		idle(field, 7);
		Assert.assertEquals("known already", 300, Game.saveData.gold);
		Assert.assertEquals(0, cole.skills[4][1]);
		Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		Phone.running();
		Phone.menu();
		// Magic, Cole: his level 5 row holds Life
		Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.frames(5);
		Menu list = (Menu) Phone.get(PartyScreen.class, "slotMenu");
		Assert.assertEquals("Life", DataReader.toText(list.cellTexts[12]));
	}

	@Test
	public void armourAndAccessoryAreBoughtAndWorn() throws Exception {
		BattleMenu field = shop(1, Phone.LEFT, 1);
		Game.saveData.gold = 400;
		// Buy, Leather Armour (150), one; then the Bracelet (200) below it
		Phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		idle(field, 2);
		Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
		idle(field, 2);
		Assert.assertEquals(1, Phone.count(75));
		Assert.assertEquals(1, Phone.count(81));
		Assert.assertEquals(50, Game.saveData.gold);
		Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		Phone.running();
		Phone.menu();
		// Equip, Aldo, Equip; the body row, its first piece; the accessory row, its first piece
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		Phone.frames(5);
		Combatant aldo = Game.saveData.members[0];
		Assert.assertEquals("Leather Armour", 75 - 48, aldo.bodySlot);
		Assert.assertEquals("Bracelet", 81 - 48, aldo.footSlot);
	}

	@Test
	public void goodsShopSellsOneUnitUntilItsPassIsBought() throws Exception {
		BattleMenu field = shop(1, Phone.RIGHT, 1);
		Game.saveData.gold = 1000;
		int potions = Phone.count(1);
		// Buy, a Potion (40): one, however many are asked for
		Phone.keys(Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		idle(field, 2);
		Assert.assertEquals(potions + 1, Phone.count(1));
		// The Trade Pass (400), a key item: the level-1 stock follows
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		idle(field, 2);
		Assert.assertEquals(560, Game.saveData.gold);
		Assert.assertEquals(91, Game.saveData.keyItems[0]);
		Assert.assertTrue(Game.saveData.flags[10]);
		Menu list = (Menu) Phone.get(BattleMenu.class, "wareList");
		Assert.assertEquals(5, list.cellTexts.length);
		// Two Eye Drops (30) at once
		int drops = Phone.count(3);
		Phone.keys(Phone.UP, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		idle(field, 2);
		Assert.assertEquals(drops + 2, Phone.count(3));
		Assert.assertEquals(500, Game.saveData.gold);
	}

	@Test
	public void poisonCostsHpPerStepAndAntidoteAndPoisonaCureIt() throws Exception {
		BattleMenu field = Phone.town();
		Combatant aldo = Game.saveData.members[0];
		aldo.status = 4;
		Phone.walk(Phone.UP, 2);
		Assert.assertEquals("1 hp a step", aldo.maxHp - 2, aldo.hp);
		Phone.menu();
		// Items, Use, the Antidote (second), on Aldo
		Phone.keys(Phone.FIRE, Phone.FIRE);
		Phone.partyMenu(1);
		Phone.keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		cured(aldo);
		Assert.assertEquals(1, Phone.count(2));
		aldo.status = 4;
		for (int i = 0; i < 20 && field.currentIndex != 2; i++) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		Phone.menu();
		// Magic, Cole, Use, Poisona (second), on Aldo
		Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		cured(aldo);
		Assert.assertEquals(1, Game.saveData.members[2].skillUses[0]);
	}

	@Test
	public void lifeRevivesSleepHitsAndEyeDropsCureInBattle() throws Exception {
		BattleMenu field = Phone.newGame();
		Combatant aldo = Game.saveData.members[0];
		Combatant bree = Game.saveData.members[1];
		Combatant cole = Game.saveData.members[2];
		cole.skills[4][0] = 18;
		Game.saveData.members[3].skills[0][2] = 35;
		Game.addItem(3, 1);
		aldo.status = 8;
		bree.status = 1;
		bree.hp = 0;
		// What a script's battle op [7, 0, 5] sets (startScriptedBattle): vipers and a goblin
		Phone.set(field, "scriptedBackground", Integer.valueOf(0));
		Phone.set(field, "scriptedBattleId", Integer.valueOf(5));
		Phone.set(field, "scriptedBattle", Boolean.TRUE);
		field.targetIndex = 3;
		final Game battle = (Game) Phone.get(field, "renderer");
		// Aldo: Items, Eye Drops (fifth), on himself; Cole: Magic, Life (level 5), on Bree; Dara:
		// Magic, Sleep (third of level 1), on the first viper
		command(battle, 0, new int[] { Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE });
		command(battle, 2, new int[] { Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN,
				Phone.FIRE });
		command(battle, 3, new int[] { Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE });
		int[] viper = ((int[][]) Phone.get(Renderer.class, "unitStats"))[0];
		// The enemies, acting later in the round, may wake the viper or fell Bree again
		boolean asleep = false;
		boolean revived = false;
		for (int frame = 0; frame < 400 && battle.currentIndex != 1; frame++) {
			Phone.frames(1);
			asleep |= (viper[24] & 16) != 0;
			revived |= (bree.status & 1) == 0 && bree.hp > 0;
		}
		Assert.assertTrue("the viper fell asleep", asleep);
		Assert.assertTrue("Bree stands again", revived);
		Assert.assertEquals("Aldo sees", 0, aldo.status & 8);
		Assert.assertEquals("Cole's level 5 use spent", 0, cole.skillUses[4]);
	}

	// Waits until the battle asks the member for a command, then presses the keys
	private static void command(final Game battle, final int member, int[] codes) throws Exception {
		Phone.waitUntil("member " + member + "'s command", new Phone.Condition() {
			public boolean holds() throws Exception {
				return DataReader.current.currentIndex == 5 && battle.currentIndex == 1
						&& Phone.getInt(Renderer.class, "activeSlot") == member;
			}
		});
		Phone.keys(codes);
	}

	private static void cured(final Combatant member) throws Exception {
		Phone.waitUntil("status cured", new Phone.Condition() {
			public boolean holds() {
				return member.status == 0;
			}
		});
	}

	// A new game's party in the shop house (warped in), facing the keeper on the side given in the back row
	// (1) or the front row (0), in the shop's first menu (state)
	private static BattleMenu shop(int back, int side, final int state) throws Exception {
		final BattleMenu field = Phone.newGame();
		Phone.warp(1, 19, 4 - back, 2);
		Phone.hold(side, 1);
		for (int i = 0; i < 10 && Phone.getInt(field, "scriptCommand") != 8; i++) {
			Phone.press(Phone.FIRE);
		}
		idle(field, state);
		return field;
	}

	// Waits until the shop is in the state, with no message up, taking keys
	private static void idle(final BattleMenu field, final int state) throws Exception {
		Phone.waitUntil("shop state " + state, new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.getInt(field, "scriptStep") == state && Phone.getInt(field, "inputCooldown") == 0
						&& Phone.getInt(DataReader.class, "keyDelay") == 0;
			}
		});
	}
}
