/*
 * Keeps the game state in record 1 of one RMS record store, serialized field by field into a
 * 4096-byte buffer: booleans as one byte, ints as four little-endian bytes, strings as a
 * length-prefixed UTF-8 run. The constructor loads; when no store can be read, open writes
 * defaults instead and load stops early. save rewrites the whole store, and load must read the
 * fields in exactly the order save writes them. The player's stats live in static one-slot arrays
 * shared by all instances, filled from CharacterSelect.selectedIndex by resetDefaults or
 * applyCharacterStats.
 */
package rpg.game;

import javax.microedition.rms.RecordStore;

public class SaveData {

	/**
	 * Set back to null after each successful open or write.
	 */
	private RecordStore recordStore;
	BattleCanvas canvas;
	int chapter;
	int scriptRow;
	/**
	 * Replaced by the record's own array on a successful open; save writes into whichever array is
	 * current and stores all of it.
	 */
	private byte[] buffer;
	int scene;
	/**
	 * Column and row of the player unit on the map: the stage's spawn, then each step's end.
	 */
	int unitX;
	int unitY;
	final static byte FORMAT_VERSION = 1;
	private static final int RECORD_SIZE = 4096;
	/**
	 * Shared read and write cursor; save and open reset it to 0.
	 */
	private int bufferPosition;
	private static final byte TRUE_BYTE = 1;
	/**
	 * open and writeRecordStore both use this name, and deleteSave removes it.
	 */
	private static final String RECORD_STORE_NAME = "MET_NURT_RMS";

	public SaveData(BattleCanvas canvas) {
		this.playerName = "";
		this.maxLevel = 100;
		this.leader = 1;
		this.round = 1;
		this.encounterCount = 0;
		this.playTime = 0;
		this.battles = 0;
		this.saveSlot = 0;
		this.searches = 0;
		this.canvas = canvas;
		this.buffer = new byte[RECORD_SIZE];
		try {
			// If loading throws, for example on a short or corrupt record, the store is deleted
			// and the defaults replace what was read, in a buffer of full size again. The next
			// open then finds none and writes defaults.
			this.load();
		} catch (Exception e) {
			deleteSave();
			this.buffer = new byte[RECORD_SIZE];
			this.resetDefaults();
		}
	}
	private void deleteSave() {
		try {
			RecordStore.deleteRecordStore(RECORD_STORE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("RMS deleted successfully!");
	}
	private boolean readBoolean() {
		// Any byte other than 1 reads as false.
		return this.readByte() == TRUE_BYTE;
	}

	private byte readByte() {
		return this.buffer[this.bufferPosition++];
	}
	private char readChar() {
		// Low byte first, as writeChar stores it.
		return (char) ((this.readByte() & 0x00FF) | ((this.readByte() << 8) & 0xFF00));
	}

	public void load() {
		// When open fails it has already written and kept defaults, so there is nothing to read.
		if (!this.open()) {
			return;
		}

		this.soundOn = this.readBoolean();
		this.hasSaved = this.readBoolean();
		this.hasParty = this.readBoolean();

		this.scene = this.readInt();
		this.playerName = this.readString();
		this.experience = this.readInt();
		this.partyFlags = this.readInt();
		this.chapter = this.readInt();
		this.scriptRow = this.readInt();

		this.difficulty = this.readByte();
		this.maxLevel = this.readInt();
		this.leader = this.readByte();

		// One party slot; its six stats come in the same order as in save.
		for (int i = 0; i < 1; ++i) {
			SaveData.hp[i] = this.readInt();
			SaveData.maxHp[i] = this.readInt();
			SaveData.magic[i] = this.readInt();
			SaveData.luck[i] = this.readInt();
			SaveData.attacks[i] = this.readInt();
			SaveData.defenses[i] = this.readInt();
		}

		SaveData.stage = this.readInt();

		this.round = this.readInt();
		this.encounterCount = this.readInt();
		this.playTime = this.readInt();
		this.battles = this.readInt();
		this.saveSlot = this.readInt();
		this.searches = this.readInt();
	}

	static public  int[] hp = new int[1];
	static public int[] maxHp= new int[1] ;
	static public int[] magic= new int[1] ;
	static public int[] luck= new int[1] ;
	static public int[] attacks= new int[1] ;
	static public int[] defenses= new int[1] ;
	public static int stage = 0;
	private int readInt() {
		// The masks undo each byte's sign extension: bytes 0x2C, 0x01, 0, 0 give 0x012C, that is
		// 300, and a byte 0xFF contributes 255 rather than -1.
		return (this.readByte() & 255) | (this.readByte() << 8 & '\uff00') | (this.readByte() << 16 & 16711680)
					| (this.readByte() << 24 & -16777216);
	}

	private boolean open() {
		try {
			// Passing false creates no store, so a missing save throws and takes the default path.
			this.recordStore = RecordStore.openRecordStore(SaveData.RECORD_STORE_NAME, false);
			// Record 1 exists because writeRecordStore always adds to a freshly created store,
			// whose first record ID is 1.
			this.buffer = this.recordStore.getRecord(1);
			this.recordStore.closeRecordStore();
			this.recordStore = null;
			this.bufferPosition = 0;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A store that opened without a readable record 1 is closed, so save can delete it.
			try {
				// recordStore is null when opening itself failed, and the resulting exception is
				// ignored.
				this.recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
			this.recordStore = null;
			// 没有存档时写入默认数据
			this.resetDefaults();
			this.save();
			this.bufferPosition = 0;
			return false;
		}
	}

	private String readString() {
		// A negative length, or one running past the buffer, throws, and the constructor then
		// resets the save.
		byte[] bytes = new byte[this.readInt()];
		for (int i = 0; i < bytes.length; ++i) {
			bytes[i] = this.readByte();
		}
		try{
			return new String(bytes, "UTF-8");
		}catch (Exception e)
		{
			// null is returned when the UTF-8 decoder is unavailable.
			return null;
		}
	}

	boolean hasParty;
	byte difficulty;
	int maxLevel;

	byte leader;
	boolean hasSaved = false;

	/**
	 * The stats depend on selectedIndex at call time. Index 0 gives hp 50, attack 60, defense 88,
	 * with luck and magic 10. Index 1 gives 99, 77 and 33, with 0. Index 2 gives 34, 40 and 77,
	 * with 100. Any other index leaves the stats unchanged.
	 */
	public void resetDefaults() {
		this.hasParty = false;
		this.scene = 1;
		this.playerName = "";
		this.experience = 0;
		this.partyFlags = 1;
		this.chapter = 1;
		this.scriptRow = 1;
		this.difficulty = 3;
		this.maxLevel = 100;
		this.leader = 1;
		if(CharacterSelect.selectedIndex == 0)
		{
				SaveData.hp[0] = SaveData.maxHp[0] = 50;
				SaveData.luck[0] = 10;
				SaveData.magic[0] = 10;
				SaveData.attacks[0] = 60;
				SaveData.defenses[0] = 88;
		}
		else if(CharacterSelect.selectedIndex == 1)
		{
				SaveData.hp[0] = SaveData.maxHp[0] = 99;
				SaveData.luck[0] = 0;
				SaveData.magic[0] = 0;
				SaveData.attacks[0] = 77;
				SaveData.defenses[0] = 33;
		}

		
		if(CharacterSelect.selectedIndex == 2)
		{
				SaveData.hp[0] = SaveData.maxHp[0] = 34;
				SaveData.luck[0] = 100;
				SaveData.magic[0] = 100;
				SaveData.attacks[0] = 40;
				SaveData.defenses[0] = 77;
		}
		
		SaveData.stage = 0;
		this.round = 1;
		this.encounterCount = 0;
		this.playTime = 0;
		this.battles = 0;
		this.saveSlot = 0;
		this.searches = 0;
	}

	private void writeBoolean(boolean value) {
		// Writes 1 or 0, matching readBoolean's test for 1.
		this.writeByte(((byte)(value ? 1 : 0)));
	}


	/**
	 * There is no bounds check: writing past RECORD_SIZE throws ArrayIndexOutOfBoundsException.
	 */
	private void writeByte(byte value) {
		this.buffer[this.bufferPosition] = value;
		++this.bufferPosition;
	}
	private void writeChar(char value) {
		this.writeByte(((byte) (value & 255)));
		this.writeByte(((byte) ((value & 65280) >> 8)));
	}

	boolean soundOn = true;

	public void save() {
		// Restarting at 0 overwrites the previous image; bytes past the last field keep their old
		// contents and are stored too.
		this.bufferPosition = 0;
		this.writeBoolean(this.soundOn);
		this.writeBoolean(this.hasSaved);
		this.writeBoolean(this.hasParty);
		this.writeInt(this.scene);
		this.writeString(this.playerName);
		this.writeInt(this.experience);
		this.writeInt(this.partyFlags);
		this.writeInt(this.chapter);
		this.writeInt(this.scriptRow);
		this.writeByte(this.difficulty);
		this.writeInt(this.maxLevel);
		this.writeByte(this.leader);

		for (int i = 0; i < 1; ++i) {
			this.writeInt(SaveData.hp[i]);
			this.writeInt(SaveData.maxHp[i]);
			this.writeInt(SaveData.magic[i]);
			this.writeInt(SaveData.luck[i]);
			this.writeInt(SaveData.attacks[i]);
			this.writeInt(SaveData.defenses[i]);
		}

		this.writeInt(SaveData.stage);
		this.writeInt(this.round);
		this.writeInt(this.encounterCount);
		this.writeInt(this.playTime);
		this.writeInt(this.battles);
		this.writeInt(this.saveSlot);
		this.writeInt(this.searches);
		this.writeRecordStore();
	}

	private void writeInt(int value) {
		this.writeByte(((byte) (value & 255)));
		// Each byte is masked before shifting and the cast keeps only the low 8 bits, so the
		// arithmetic shift of the top byte adds no stray bits; 300 is stored as 0x2C, 0x01, 0, 0.
		this.writeByte(((byte) ((value & 65280) >> 8)));
		this.writeByte(((byte) ((value & 16711680) >> 16)));
		this.writeByte(((byte) ((value & -16777216) >> 24)));
	}

	private void writeRecordStore() {
		try {
			// Deleting first leaves exactly one record after the add; when no store exists the
			// failure is only logged.
			RecordStore.deleteRecordStore(RECORD_STORE_NAME);
		} catch (Exception e) {
			System.out.println("DELETE2: " + e);
		}

		try {
			this.recordStore = RecordStore.openRecordStore(SaveData.RECORD_STORE_NAME, true);
			// The whole buffer is stored, not just the bytes written, so every record has the
			// buffer's length; an error here is only printed and the save is lost.
			this.recordStore.addRecord(this.buffer, 0, this.buffer.length);
			this.recordStore.closeRecordStore();
			this.recordStore = null;
		} catch (Exception e) {
			System.out.println("SAVE: " + e);
		}
	}

	private void writeString(String text) {
		byte[] bytes = null;
		try{
			// The prefix counts UTF-8 bytes, not characters: a two-character Chinese name takes 6
			// bytes after its 4-byte length. text must be non-null.
			bytes = text.getBytes("UTF-8");
		}catch (Exception e)
		{

		}
		this.writeInt(bytes.length);
		for (int i = 0; i < bytes.length; ++i) {
			this.writeByte(bytes[i]);
		}
	}


	String playerName;
	int experience;
	int partyFlags;
	int searches;
	/**
	 * Unlike resetDefaults, this sets luck and magic to 0 for every character and touches no other
	 * field; nothing is stored until save runs.
	 */
	public  void applyCharacterStats() {
		if(CharacterSelect.selectedIndex == 0)
		{

			SaveData.hp[0] = SaveData.maxHp[0] = 50;
			SaveData.luck[0] = 0;
			SaveData.magic[0] = 0;
			SaveData.attacks[0] = 60;
			SaveData.defenses[0] = 88;
		}
		else if(CharacterSelect.selectedIndex == 1)
		{

			SaveData.hp[0] = SaveData.maxHp[0] = 99;
			SaveData.luck[0] = 0;
			SaveData.magic[0] = 0;
			SaveData.attacks[0] = 77;
			SaveData.defenses[0] = 33;
		}
		
		if(CharacterSelect.selectedIndex == 2)
		{

			SaveData.hp[0] = SaveData.maxHp[0] = 34;
			SaveData.luck[0] = 0;
			SaveData.magic[0] = 0;
			SaveData.attacks[0] = 40;
			SaveData.defenses[0] = 77;
		}
	}
	int saveSlot;
	int round;
	int encounterCount;
	int playTime;
	int battles;
}
