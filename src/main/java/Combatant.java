/*
 * A party member. The fields up to footSlot are the member's part of the save record, in the
 * order Game.saveSlot writes them (the name goes inline after hp); Game.readRecord fills maxHp,
 * the five stats, the three base values and level 1 of the skill uses from ten table bytes.
 * spriteIndex and secondSprite are run-time sprite slots.
 */
public class Combatant {

	public short classId;

	/**
	 * Status bits: 1 down (hp 0), 4 loses hp on each step, 64 blocks skills.
	 */
	public byte status;

	public byte level;
	public int exp;
	public short maxHp;
	public short hp;

	/**
	 * The member's name text.
	 */
	public byte[] name;

	/**
	 * Uses per skill level 1 to 8, their maximum, and the three skills of each level.
	 */
	public byte[] skillMaxUses = new byte[8];
	public byte[] skillUses = new byte[8];
	public byte[][] skills = new byte[8][3];

	public byte speed;
	public byte attack;
	public byte defense;
	public byte magic;
	public byte resist;

	public short attackBase;
	public short defenseBase;
	public short magicBase;

	/**
	 * Worn pieces: weapons as item id minus 7, the others as item id minus 48; 0 is empty.
	 */
	public byte weaponSlot;
	public byte headSlot;
	public byte bodySlot;
	public byte handSlot;
	public byte footSlot;

	/**
	 * Sprite slots: member + 4 holds the sprite every screen draws, member the second one.
	 */
	public int spriteIndex;
	public int secondSprite;

	/**
	 * One bit per class, ANDed with the class masks of equipment, skill and item tables: classes
	 * 0-5 are bits 0-5, classes 6-11 bits 8-13.
	 */
	public int equipMask() {
		return classId < 6 ? 1 << classId : 0x100 << (classId - 6);
	}
}
