/*
 * The battle: a world-map encounter fought to victory with FIRE alone, the guard's battle (no
 * escape) lost to the defeat path, and the damage and escape rules the turns rest on.
 */
import org.junit.Assert;
import org.junit.Test;

public class BattleTest {

	@Test
	public void encounterIsFoughtToVictoryWithFire() throws Exception {
		final BattleMenu field = Phone.field();
		int exp = experience();
		int gold = Game.saveData.gold;
		for (int step = 0; step < 200 && field.currentIndex == 2 && field.targetIndex == 2; step++) {
			Phone.hold(step % 8 < 4 ? Phone.RIGHT : Phone.LEFT, 4);
		}
		Phone.waitUntil("battle (field state 5)", new Phone.Condition() {
			public boolean holds() {
				return field.currentIndex == 5;
			}
		});
		// A member brought under a tenth of the maximum HP while the commands are chosen kneels (pose 1)
		final Game battle = (Game) Phone.get(field, "renderer");
		Phone.waitUntil("the commands", new Phone.Condition() {
			public boolean holds() {
				return battle.currentIndex == 1;
			}
		});
		Combatant dara = Game.saveData.members[3];
		dara.hp = 1;
		Phone.frames(1);
		Assert.assertEquals("kneels", 1, ((byte[]) Phone.get(Renderer.class, "soldierPoses"))[3]);
		dara.hp = dara.maxHp;
		// FIRE picks Fight and a target for each member, then turns the reward pages
		for (int press = 0; press < 300 && field.currentIndex != 2; press++) {
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals("the field is back on its map", 2, field.currentIndex);
		Assert.assertSame(field, DataReader.current);
		Assert.assertTrue("gold rises", Game.saveData.gold > gold);
		Assert.assertTrue("experience rises", experience() > exp);
	}

	@Test
	public void guardCannotBeFledAndDefeatBringsTheSlotBrowserBack() throws Exception {
		final BattleMenu field = Phone.field();
		for (int member = 0; member < 4; member++) {
			Game.saveData.members[member].hp = 1;
		}
		// Facing the dungeon's guard: his script's battle (record 1)
		Phone.warp(2, 18, 14, 2);
		for (int i = 0; i < 20 && field.currentIndex == 2; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.state(5);
		Game battle = (Game) Phone.get(field, "renderer");
		Menu commands = (Menu) Phone.get(Renderer.class, "commandMenu");
		for (int frame = 0; frame < 3000 && battle.currentIndex != 27; frame++) {
			Assert.assertEquals("no escape from the guard", 5, field.currentIndex);
			if (battle.currentIndex != 1) {
				Phone.frames(1);
				continue;
			}
			for (int key = 0; key < 4 && commands.selected != 3; key++) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
		}
		Assert.assertEquals("the party has fallen", 27, battle.currentIndex);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("slot browser", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.phase() == 2;
			}
		});
	}

	@Test
	public void damageAndEscapeRules() throws Exception {
		Phone.field();
		int[][] kept = (int[][]) Phone.get(Renderer.class, "unitStats");
		int[] hero = ((int[][]) Phone.get(Renderer.class, "heroBattleStats"))[0];
		int[] keptHero = (int[]) hero.clone();
		try {
			// An enemy that always hits (skill 255) and never crits, three swings at a hero whose
			// defense is far above its blows: each hit still deals 1
			int[] enemy = new int[39];
			enemy[13] = 255;
			enemy[15] = -1;
			enemy[25] = 1;
			enemy[12] = 3;
			enemy[14] = 1;
			Phone.set(Renderer.class, "unitStats", new int[][] { enemy });
			hero[0] = 0;
			hero[1] = 500;
			int[] result = (int[]) Phone.get(Renderer.class, "attackResult");
			Phone.call(Renderer.class, "computeDamage", Boolean.FALSE, Boolean.TRUE, Integer.valueOf(0), Integer.valueOf(0));
			Assert.assertEquals("hits", 3, result[1]);
			Assert.assertEquals("1 per hit", 3, result[0]);
			// One huge blow is capped at 9999
			enemy[12] = 1;
			enemy[14] = 30000;
			Phone.call(Renderer.class, "computeDamage", Boolean.FALSE, Boolean.TRUE, Integer.valueOf(0), Integer.valueOf(0));
			Assert.assertEquals("capped", 9999, result[0]);
			// In a preemptive round running away always succeeds, even from the guard (battle 1)
			Phone.set(Renderer.class, "battleId", Integer.valueOf(1));
			Phone.set(Renderer.class, "enemiesSkipped", Boolean.TRUE);
			Assert.assertEquals(Boolean.TRUE, Phone.call(Renderer.class, "rollSuccess", Integer.valueOf(0)));
			// Out of a preemptive round, enemies whose level term and evasion come to 0 on average
			// are run from by a roll like any others
			Phone.set(Renderer.class, "battleId", Integer.valueOf(0));
			Phone.set(Renderer.class, "enemiesSkipped", Boolean.FALSE);
			enemy[8] = 100;
			enemy[10] = 0;
			enemy[26] = 1;
			Phone.call(Renderer.class, "rollSuccess", Integer.valueOf(0));
		} finally {
			Phone.set(Renderer.class, "unitStats", kept);
			Phone.set(Renderer.class, "enemiesSkipped", Boolean.FALSE);
			System.arraycopy(keptHero, 0, hero, 0, hero.length);
		}
	}

	private static int experience() {
		int sum = 0;
		for (int member = 0; member < 4; member++) {
			sum += Game.saveData.members[member].exp;
		}
		return sum;
	}
}
