/*
 * The battle: a world-map encounter fought to victory with FIRE alone, the guard's battle (no
 * escape) lost to the defeat path, and the damage and escape rules the turns rest on.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Assert;
import org.junit.Test;

public class BattleTest {

	@Test
	public void encounterIsFoughtToVictoryWithFire() throws Exception {
		final BattleMenu field = field();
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
		final BattleMenu field = field();
		for (int member = 0; member < 4; member++) {
			Game.saveData.members[member].hp = 1;
		}
		// The field's start of a scripted battle, as script op [7, 3, 1] sets it (beginWalk)
		set(field, "startY", Integer.valueOf(3));
		set(field, "warpSrc", Integer.valueOf(1));
		set(field, "lockInput", Boolean.TRUE);
		field.targetIndex = 3;
		Phone.waitUntil("battle", new Phone.Condition() {
			public boolean holds() {
				return field.currentIndex == 5;
			}
		});
		Game battle = (Game) Phone.get(field, "renderer");
		Menu commands = (Menu) Phone.get(Renderer.class, "frameSprite");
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
		field();
		int[][] kept = (int[][]) Phone.get(Renderer.class, "unitStats");
		int[] hero = ((int[][]) Phone.get(Renderer.class, "scratch"))[0];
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
			set(Renderer.class, "unitStats", new int[][] { enemy });
			hero[0] = 0;
			hero[1] = 500;
			int[] result = (int[]) Phone.get(Renderer.class, "attackResult");
			call("computeDamage", new Object[] { Boolean.FALSE, Boolean.TRUE, Integer.valueOf(0), Integer.valueOf(0) });
			Assert.assertEquals("hits", 3, result[1]);
			Assert.assertEquals("1 per hit", 3, result[0]);
			// One huge blow is capped at 9999
			enemy[12] = 1;
			enemy[14] = 30000;
			call("computeDamage", new Object[] { Boolean.FALSE, Boolean.TRUE, Integer.valueOf(0), Integer.valueOf(0) });
			Assert.assertEquals("capped", 9999, result[0]);
			// In a preemptive round running away always succeeds, even from the guard (battle 1)
			set(Renderer.class, "battleStep", Integer.valueOf(1));
			set(Renderer.class, "autoMode", Boolean.TRUE);
			Assert.assertEquals(Boolean.TRUE, call("rollSuccess", new Object[] { Integer.valueOf(0) }));
		} finally {
			set(Renderer.class, "unitStats", kept);
			set(Renderer.class, "autoMode", Boolean.FALSE);
			System.arraycopy(keptHero, 0, hero, 0, hero.length);
		}
	}

	/**
	 * The field on its map: the running one, or a new game from the slot browser.
	 */
	private static BattleMenu field() throws Exception {
		Phone.start();
		if (DataReader.current instanceof BattleMenu) {
			return (BattleMenu) DataReader.current;
		}
		return Phone.newGame();
	}

	private static int experience() {
		int sum = 0;
		for (int member = 0; member < 4; member++) {
			sum += Game.saveData.members[member].exp;
		}
		return sum;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target instanceof Class ? null : target, value);
	}

	private static Object call(String name, Object[] args) throws Exception {
		Method[] methods = Renderer.class.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name)) {
				methods[i].setAccessible(true);
				return methods[i].invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
