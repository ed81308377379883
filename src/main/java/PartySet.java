/*
 * The save data and the party. The fields up to stackTop are the save record, in the order
 * Game.saveSlot writes and Game.loadSaveData reads them; the array lengths set the record size.
 * locationName and layer are run-time only. The constructor allocates every array and all four members,
 * because the loaders write into them in place.
 */
public class PartySet {

	public Combatant[] members;

	/**
	 * Rows of {item id, count}; ids 1 to 88 stack, so one row per kind always fits.
	 */
	public short[][] items;

	/**
	 * Key item ids, 0 for a free slot.
	 */
	public short[] keyItems;

	/**
	 * Tile under the player, stored when a step ends.
	 */
	public short tileUnderPlayer;

	public int gold;

	/**
	 * Seconds played.
	 */
	public int playTime;

	public int steps;

	/**
	 * Current map: 0 is the world map, -1 none.
	 */
	public short mapId;

	/**
	 * {x, y, facing} on the world map, then inside a map, of the ship and of the airship.
	 * loadSaveData copies mapPos[2] from worldPos[2].
	 */
	public int[] worldPos;
	public int[] mapPos;
	public int[] shipPos;
	public int[] airshipPos;

	/**
	 * 0 on foot, 1 a boat kept only on tiles 55 to 60 of map 0, 2 ship, 3 airship.
	 */
	public short vehicle;

	/**
	 * Event flags and taken treasures, indexed by script bytes.
	 */
	public boolean[] flags;
	public boolean[] itemsTaken;

	public short rank;
	public short sub;

	/**
	 * Map history pushed on each map change (map, x, y, layer); stackTop -1 means empty.
	 */
	public short[] stack;
	public byte stackTop;

	/**
	 * Location text, refreshed by Game.updateLocationName.
	 */
	public byte[] locationName;

	/**
	 * Tile layer, 0 or 1, which also picks the tile image set.
	 */
	public short layer;

	public PartySet() {
		members = new Combatant[4];
		for (int member = 0; member < 4; member++) {
			members[member] = new Combatant();
		}
		items = new short[88][2];
		keyItems = new short[20];
		mapId = -1;
		worldPos = new int[3];
		mapPos = new int[3];
		shipPos = new int[3];
		airshipPos = new int[3];
		flags = new boolean[256];
		itemsTaken = new boolean[256];
		stack = new short[36];
		stackTop = -1;
	}
}
