/*
 * Keeps the map's units in one static list and provides lookups, save and load, stat derivation
 * and numbered field access for them. The finder methods scan the units list in insertion order
 * and consider only units of kind 0. readUnits reads a count-prefixed run of records through
 * readUnit, which mirrors writeUnit's field order. readUnit then derives rank, class stats, sprite
 * and fallen image from the unit's id and the playerExp table, in that order. A separate cursor
 * unit tracks the selected tile and its pixel position at 16 pixels per tile. getAttribute and
 * modifyAttribute use the same numbered codes to read or change one field of a unit found by id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Unit {
    /**
     * Incremented once per readUnit call, including calls whose read fails partway.
     */
    static int readCount = 0;

    /**
     * Every finder scans this list from the front, so when two units share an id or tile the
     * earlier one is returned.
     */
    public static Vector units = new Vector();
    public static boolean moveMarked = false;
    public static boolean autoSelect = false;
    public static int nextId = 0;
    public static int spawnCount = 0;
    public static Unit[] options = null;
    public static boolean locked = false;
    public static int totalUnits = 0;
    public static int turnCount = 0;
    public static int phase = 0;
    public static int maxExp = 51;
    public static boolean autoMove = false;
    public static int round = 0;
    public static int actionCount = 0;
    public static int totalExp = 0;
    public static boolean turnOver = false;
    public static int scrollLine = 0;
    public static int levelCap = 0;
    public static Unit currentUnit = null;
    public static byte actionState = 0;
    public static boolean goalShown = false;
    public static int lineCount = 0;
    public static int goalTextId = 0;
    public static byte randomRoll = 0;
    public static boolean talking = false;
    public static int pendingCommand = 0;
    public static boolean paused = false;
    public static boolean phaseDone = false;
    public static int optionIndex = 0;
    public static int optionCount = 0;
    public static int speakerId = 0;
    public static boolean storyMode = false;
    public static int storyFramesLeft = 0;
    public static int storyFrames = 0;
    public static int storySpeed = 0;
    /**
     * Ten entries, index-aligned with abilityDescriptions; each name string ends with a space and
     * a number.
     */
    public static final String[] abilityNames = new String[]{"勇气 10", "连击 15", "烈火 5", "敏锐 5", "毒刺 5", "穿透 10", "祈祷 5", "圣火 10", "急行 10", "圣祷 20"};
    public static final String[] abilityDescriptions = new String[]{"提高自身攻击力5点持续3回合", "对一个单位目标进行2次攻击", "对一个单位目标造成15点伤害", "移动力+1持续3回合", "攻击一个单位目标并造成其连续3个回合都下降5点生命", "对站在一列3个位置上的敌人造成25点伤害", "对我方一个单位补充30点生命", "对攻击范围内的3X3格所有敌方造成10点伤害", "使我方一个单位移动力全满", "使有效范围内的4个格中的我方补充40点生命"};
    public static int maxUnits;
    public static final int KIND_NONE = 0;
    public static final int KIND_MELEE = 1;
    public static final int KIND_RANGED = 2;
    public static final int KIND_MAGIC = 3;
    public static final int KIND_HEALER = 4;
    /**
     * Finders and tile lookups accept only units whose kind is 0, which is the kind readUnit
     * creates.
     */
    public byte kind;
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_PLAYER = 1;
    public static final byte TYPE_ENEMY = 2;
    public static final byte TYPE_ALLY = 3;
    public static final byte TYPE_NPC = 4;
    public static final byte TYPE_BOSS = 5;
    public static final byte TYPE_SUMMON = 6;
    /**
     * Created with kind 2, so findByTile, findUnitAt and tile searches never return the cursor
     * itself.
     */
    public static Unit cursorUnit = new Unit((byte) 2);
    public static Unit currentLine = null;
    public static Unit prevUnit = null;
    public byte id;
    public byte spriteIndex;
    /**
     * applyClassStats forces this to 1 for every id above 6, and findByTile filters on it.
     */
    public byte side;
    public byte mapX;
    public byte mapY;
    /**
     * Kept equal to the tile coordinate times 16 by selectUnit, selectPosition and modifyAttribute
     * codes 13 and 14.
     */
    public int pixelX;
    public int pixelY;
    public byte bonus;
    public int exp;
    public boolean alive = true;
    public int moveLeft = 0;
    public int armor = 0;
    public int bonusAttack = 0;
    public int bonusDefense = 0;
    /**
     * Stored as a byte, so arithmetic in modifyAttribute wraps beyond 127.
     */
    public byte hp;
    public byte maxHp;
    public byte mp;
    public byte maxMp;
    public byte actionPoints;
    public byte maxActionPoints;
    public byte facing;
    public Unit target = null;
    public byte attackBuff;
    public byte moveBuff;
    public byte marked;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public int walkFrame;
    public byte unitClass;
    public byte rank;
    /**
     * Static, so every unit shares one value; each readUnit overwrites it, leaving the last
     * record's value in place.
     */
    public static byte sharedStatA;
    public byte attack;
    public static byte sharedStatB;
    public Unit linked = null;
    public static byte[][] moveTable = null;
    public static byte selectedLevel;
    public byte defense;
    public byte speed;
    public byte resistance;
    public byte downImage;
    public byte attackPose;
    /**
     * Six entries read as playerExp[id - 1], so only ids 1 to 6 have an entry; updateRank compares
     * them against the two rank thresholds.
     */
    public static byte[] playerExp = new byte[]{0, 0, 0, 0, 0, 0};
    public static final byte RANK_SILVER_LEVEL = 10;
    public static final byte RANK_GOLD_LEVEL = 30;
    public String label;
    public static Unit selectedUnit;

    /**
     * Walks the list until an id matches and returns null once it is exhausted; because id is a
     * byte, any unitId outside -128 to 127 never matches.
     */
    public static Unit findById(int unitId) {
        Enumeration elements = units.elements();

        Unit unit;
        do {
            if (!elements.hasMoreElements()) {
                return null;
            }

            unit = (Unit) elements.nextElement();
        } while (unit.id != unitId);

        return unit;
    }

    // Search mode 0 matches units in mode 0 or 2, search mode 1 matches units in mode 1.
    public static Unit findByTile(byte x, byte y, byte searchMode) {
        // Only kind-0 units on the exact tile are tested, and the first one passing the side test
        // wins.
        Enumeration elements = units.elements();

        while (elements.hasMoreElements()) {
            Unit unit = (Unit) elements.nextElement();
            if (unit.kind == 0 && unit.mapX == x && unit.mapY == y) {
                // With searchMode 0, sides 0 and 2 return at once; any other searchMode falls
                // through to the inner test, so a searchMode other than 0 or 1 never returns a
                // unit.
                if (unit.side != 0 && unit.side != 2 || searchMode != 0) {
                    if (unit.side == 1 && searchMode == 1) {
                        return unit;
                    }
                } else {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Like findByTile but ignores side: the first kind-0 unit on the tile is returned, or null.
     */
    public static Unit findUnitAt(int x, int y) {
        Unit found = null;
        Enumeration elements = units.elements();

        while (elements.hasMoreElements()) {
            Unit unit = (Unit) elements.nextElement();
            if (unit.mapX == x && unit.mapY == y && unit.kind == 0) {
                found = unit;
                break;
            }
        }
        return found;
    }

    /**
     * Fields are read in the same order writeUnit writes them; changing one side without the other
     * shifts every later field.
     */
    public static Unit readUnit(DataInputStream stream) {
        ++readCount;
        Unit unit = new Unit((byte) 0);
        try {
            unit.id = stream.readByte();
            unit.spriteIndex = stream.readByte();
            // Discards the string field; writeUnit always writes a single space there.
            stream.readUTF();

            unit.hp = stream.readByte();
            unit.maxHp = stream.readByte();
            unit.mp = stream.readByte();
            unit.maxMp = stream.readByte();
            unit.actionPoints = stream.readByte();
            unit.maxActionPoints = stream.readByte();
            unit.unitClass = stream.readByte();
            unit.rank = stream.readByte();
            sharedStatA = stream.readByte();
            unit.attack = stream.readByte();
            sharedStatB = stream.readByte();
            unit.alive = stream.readBoolean();
            unit.mapX = stream.readByte();
            unit.mapY = stream.readByte();
            unit.side = stream.readByte();
            unit.bonus = stream.readByte();
            unit.defense = stream.readByte();
            unit.speed = stream.readByte();
            unit.resistance = stream.readByte();
            System.gc();
        } catch (Exception e) {
            System.out.println("error Player.fromByte: " + e);
        }

        // Order matters: setSpriteIndex reads the rank set by updateRank or applyClassStats, and
        // setDownImage reads the spriteIndex set by setSpriteIndex.
        updateRank(unit);
        applyClassStats(unit);
        setSpriteIndex(unit);
        setDownImage(unit);
        return unit;
    }

    /**
     * Only ids 1 to 6 are affected, and rank is only ever raised here: an experience of 12 gives
     * rank 1, 35 passes both checks and gives 2, and 5 leaves the rank that was read from the
     * stream.
     */
    public static final void updateRank(Unit unit) {
        if (unit.id > 0 && unit.id <= playerExp.length) {
            if (playerExp[unit.id - 1] >= RANK_SILVER_LEVEL) {
                unit.rank = 1;
            }

            if (playerExp[unit.id - 1] >= RANK_GOLD_LEVEL) {
                unit.rank = 2;
            }

        }
    }

    /**
     * Sprites 0 to 11 map to fallen images in groups of three and sprites 12 to 17 in pairs, so
     * sprite 7 gives 2 and sprite 13 gives 4; any other index leaves downImage unchanged.
     */
    public static final void setDownImage(Unit unit) {
        if (unit.spriteIndex >= 0 && unit.spriteIndex <= 2) {
            unit.downImage = 0;
        } else if (unit.spriteIndex >= 3 && unit.spriteIndex <= 5) {
            unit.downImage = 1;
        } else if (unit.spriteIndex >= 6 && unit.spriteIndex <= 8) {
            unit.downImage = 2;
        } else if (unit.spriteIndex >= 9 && unit.spriteIndex <= 11) {
            unit.downImage = 3;
        } else if (unit.spriteIndex >= 12 && unit.spriteIndex <= 13) {
            unit.downImage = 4;
        } else if (unit.spriteIndex >= 14 && unit.spriteIndex <= 15) {
            unit.downImage = 5;
        } else if (unit.spriteIndex >= 16 && unit.spriteIndex <= 17) {
            unit.downImage = 6;
        }

    }

    /**
     * Ids 1 to 6 get a fixed class and keep their rank. Ids 7 to 42 come in blocks of four where
     * block b = (id - 7) / 4 gives class b % 3 and rank b / 3; id 24 is block 4, so class 1 and
     * rank 1. Ids 43 to 45 are set one by one.
     */
    public static final void applyClassStats(Unit unit) {
        // Every id above 6 is moved to side 1, which findByTile's search mode 1 matches.
        if (unit.id > 6) {
            unit.side = 1;
        }

        if (unit.id == 1) {
            unit.unitClass = 0;
        } else if (unit.id == 2) {
            unit.unitClass = 0;
        } else if (unit.id == 3) {
            unit.unitClass = 0;
        } else if (unit.id == 4) {
            unit.unitClass = 2;
        } else if (unit.id == 5) {
            unit.unitClass = 1;
        } else if (unit.id == 6) {
            unit.unitClass = 1;
        } else if (unit.id > 6 && unit.id < 11) {
            unit.rank = 0;
            unit.unitClass = 0;
        } else if (unit.id > 10 && unit.id < 15) {
            unit.rank = 0;
            unit.unitClass = 1;
        } else if (unit.id > 14 && unit.id < 19) {
            unit.rank = 0;
            unit.unitClass = 2;
        } else if (unit.id > 18 && unit.id < 23) {
            unit.rank = 1;
            unit.unitClass = 0;
        } else if (unit.id > 22 && unit.id < 27) {
            unit.rank = 1;
            unit.unitClass = 1;
        } else if (unit.id > 26 && unit.id < 31) {
            unit.rank = 1;
            unit.unitClass = 2;
        } else if (unit.id > 30 && unit.id < 35) {
            unit.rank = 2;
            unit.unitClass = 0;
        } else if (unit.id > 34 && unit.id < 39) {
            unit.rank = 2;
            unit.unitClass = 1;
        } else if (unit.id > 38 && unit.id < 43) {
            unit.rank = 2;
            unit.unitClass = 2;
        } else if (unit.id == 43) {
            unit.rank = 1;
            unit.unitClass = 0;
        } else if (unit.id == 44) {
            unit.rank = 2;
            unit.unitClass = 2;
        } else if (unit.id == 45) {
            unit.rank = 2;
            unit.unitClass = 0;
        }

        // Only maximum values and attack are set; current hp, mp and action points keep their read
        // values. A rank or class outside 0 to 2 leaves all four stats as read. For example, rank
        // 1 and class 1 give 6 action points, 20 attack, 10 mp and 70 hp.
        if (unit.rank == 0) {
            if (unit.unitClass == 0) {
                unit.attack = 15;
                unit.maxActionPoints = 6;
                unit.maxMp = 10;
                unit.maxHp = 70;
            } else if (unit.unitClass == 1) {
                unit.attack = 15;
                unit.maxActionPoints = 6;
                unit.maxMp = 10;
                unit.maxHp = 88;
            } else if (unit.unitClass == 2) {
                unit.attack = 10;
                unit.maxActionPoints = 6;
                unit.maxMp = 20;
                unit.maxHp = 55;
            }
        } else if (unit.rank == 1) {
            if (unit.unitClass == 0) {
                unit.maxActionPoints = 8;
                unit.attack = 20;
                unit.maxMp = 15;
                unit.maxHp = 85;
            } else if (unit.unitClass == 1) {
                unit.maxActionPoints = 6;
                unit.attack = 20;
                unit.maxMp = 10;
                unit.maxHp = 70;
            } else if (unit.unitClass == 2) {
                unit.maxActionPoints = 8;
                unit.attack = 12;
                unit.maxMp = 30;
                unit.maxHp = 65;
            }
        } else if (unit.rank == 2) {
            if (unit.unitClass == 0) {
                unit.maxActionPoints = 10;
                unit.attack = 25;
                unit.maxMp = 20;
                unit.maxHp = 100;
            } else if (unit.unitClass == 1) {
                unit.maxActionPoints = 8;
                unit.attack = 25;
                unit.maxMp = 15;
                unit.maxHp = 80;
            } else if (unit.unitClass == 2) {
                unit.maxActionPoints = 8;
                unit.attack = 15;
                unit.maxMp = 40;
                unit.maxHp = 75;
            }
        }

    }

    /**
     * Uses the same id ranges as applyClassStats, so ids in the same four-id block share a name;
     * any id not covered returns "??".
     */
    public static String getUnitName(int unitId) {
        if (unitId == 1) {
            return "亚瑟";
        } else if (unitId == 2) {
            return "兰斯洛特";
        } else if (unitId == 3) {
            return "葛伦";
        } else if (unitId == 4) {
            return "墨林";
        } else if (unitId == 5) {
            return "瑟莱德";
        } else if (unitId == 6) {
            return "赛尔蒂";
        } else if (unitId > 6 && unitId < 11) {
            return "萨克逊战士";
        } else if (unitId > 10 && unitId < 15) {
            return "萨克逊猎手";
        } else if (unitId > 14 && unitId < 19) {
            return "萨克逊祭师";
        } else if (unitId > 18 && unitId < 23) {
            return "萨克逊战士";
        } else if (unitId > 22 && unitId < 27) {
            return "萨克逊猎手";
        } else if (unitId > 26 && unitId < 31) {
            return "萨克逊祭师";
        } else if (unitId > 30 && unitId < 35) {
            return "萨克逊狂战士";
        } else if (unitId > 34 && unitId < 39) {
            return "萨克逊刺客";
        } else if (unitId > 38 && unitId < 43) {
            return "萨克逊先知";
        } else if (unitId == 43) {
            return "塞瑞克";
        } else if (unitId == 44) {
            return "瑟迪克";
        } else {
            return unitId == 45 ? "塞瑞克" : "??";
        }
    }

    /**
     * Maps a sprite to the same figure's next-rank sprite within its group of three or two; any
     * index not listed, including the top of each group, returns 17.
     */
    public static int nextRankSprite(int index) {
        if (index == 0) {
            return 1;
        } else if (index == 1) {
            return 2;
        } else if (index == 3) {
            return 4;
        } else if (index == 4) {
            return 5;
        } else if (index == 6) {
            return 7;
        } else if (index == 7) {
            return 8;
        } else if (index == 9) {
            return 10;
        } else if (index == 10) {
            return 11;
        } else if (index == 12) {
            return 13;
        } else if (index == 14) {
            return 15;
        } else {
            return 17;
        }
    }

    /**
     * Ids 2 and 3 share sprites 3 to 5, and ids 5 and 6 share 6 to 8; for ids 1 to 6 any rank
     * other than 0 or 1 takes the third sprite of the group. Ids outside 1 to 45 keep the sprite
     * read from the stream.
     */
    public static void setSpriteIndex(Unit unit) {
        if (unit.id == 1) {
            if (unit.rank == 0) {
                unit.spriteIndex = 0;
            } else if (unit.rank == 1) {
                unit.spriteIndex = 1;
            } else {
                unit.spriteIndex = 2;
            }
        } else if (unit.id == 2) {
            if (unit.rank == 0) {
                unit.spriteIndex = 3;
            } else if (unit.rank == 1) {
                unit.spriteIndex = 4;
            } else {
                unit.spriteIndex = 5;
            }
        } else if (unit.id == 3) {
            if (unit.rank == 0) {
                unit.spriteIndex = 3;
            } else if (unit.rank == 1) {
                unit.spriteIndex = 4;
            } else {
                unit.spriteIndex = 5;
            }
        } else if (unit.id == 4) {
            if (unit.rank == 0) {
                unit.spriteIndex = 9;
            } else if (unit.rank == 1) {
                unit.spriteIndex = 10;
            } else {
                unit.spriteIndex = 11;
            }
        } else if (unit.id == 5) {
            if (unit.rank == 0) {
                unit.spriteIndex = 6;
            } else if (unit.rank == 1) {
                unit.spriteIndex = 7;
            } else {
                unit.spriteIndex = 8;
            }
        } else if (unit.id == 6) {
            if (unit.rank == 0) {
                unit.spriteIndex = 6;
            } else if (unit.rank == 1) {
                unit.spriteIndex = 7;
            } else {
                unit.spriteIndex = 8;
            }
        } else if (unit.id > 6 && unit.id < 11) {
            unit.spriteIndex = 12;
        } else if (unit.id > 10 && unit.id < 15) {
            unit.spriteIndex = 14;
        } else if (unit.id > 14 && unit.id < 19) {
            unit.spriteIndex = 16;
        } else if (unit.id > 18 && unit.id < 23) {
            unit.spriteIndex = 12;
        } else if (unit.id > 22 && unit.id < 27) {
            unit.spriteIndex = 14;
        } else if (unit.id > 26 && unit.id < 31) {
            unit.spriteIndex = 16;
        } else if (unit.id > 30 && unit.id < 35) {
            unit.spriteIndex = 13;
        } else if (unit.id > 34 && unit.id < 39) {
            unit.spriteIndex = 15;
        } else if (unit.id > 38 && unit.id < 43) {
            unit.spriteIndex = 17;
        } else if (unit.id == 43) {
            unit.spriteIndex = 12;
        } else if (unit.id == 44) {
            unit.spriteIndex = 17;
        } else if (unit.id == 45) {
            unit.spriteIndex = 13;
        }

    }

    /**
     * Class 0 and class 1 have their own titles, and every other class value falls through to the
     * third set; within a set, any rank other than 0 or 1 gives the top title.
     */
    public static String getRankTitle(Unit unit) {
        if (unit.unitClass == 0) {
            if (unit.rank == 0) {
                return "骑士";
            } else if (unit.rank == 1) {
                return "骑士长";
            } else {
                return "圣骑士";
            }
        } else if (unit.unitClass == 1) {
            if (unit.rank == 0) {
                return "游侠";
            } else if (unit.rank == 1) {
                return "阻击手";
            } else {
                return "神弓手";
            }
        } else if (unit.rank == 0) {
            return "僧侣";
        } else if (unit.rank == 1) {
            return "贤者";
        } else {
            return "圣者";
        }
    }

    /**
     * Writes exactly the byte sequence readUnit expects, including a single-space placeholder
     * string where readUnit discards one.
     */
    public static void writeUnit(DataOutputStream stream, Unit unit) {
        try {
            stream.writeByte(unit.id);
            stream.writeByte(unit.spriteIndex);
            stream.writeUTF(" ");
            stream.writeByte(unit.hp);
            stream.writeByte(unit.maxHp);
            stream.writeByte(unit.mp);
            stream.writeByte(unit.maxMp);
            stream.writeByte(unit.actionPoints);
            stream.writeByte(unit.maxActionPoints);
            stream.writeByte(unit.unitClass);
            stream.writeByte(unit.rank);
            // Both static stats are written with every unit, so all records in one save carry the
            // same two values.
            stream.writeByte(sharedStatA);
            stream.writeByte(unit.attack);
            stream.writeByte(sharedStatB);
            stream.writeBoolean(unit.alive);
            stream.writeByte(unit.mapX);
            stream.writeByte(unit.mapY);
            stream.writeByte(unit.side);
            stream.writeByte(unit.bonus);
            stream.writeByte(unit.defense);
            stream.writeByte(unit.speed);
            stream.writeByte(unit.resistance);
        } catch (Exception e) {
            System.out.println("error Player.toByte: " + e);
        }
    }

    /**
     * Expects one count byte followed by that many unit records; the returned list is separate
     * from the static units list.
     */
    public static Vector readUnits(InputStream input) {
        Vector result = new Vector();

        try {
            DataInputStream dataInput = new DataInputStream(input);
            // A signed byte, so a count above 127 reads as negative and the loop reads no units.
            byte count = dataInput.readByte();

            for (int i = 0; i < count; ++i) {
                result.addElement(readUnit(dataInput));
            }

            // Both the wrapper and the underlying stream are closed here, so a caller cannot keep
            // using the stream afterwards.
            dataInput.close();
            input.close();
            input = null;
            dataInput = null;
            System.gc();
            return result;
        } catch (Exception e) {
            System.out.println("error fromStream: " + e);
            return result;
        }
    }

    /**
     * Moves the cursor onto the unit's tile; unit must not be null because its coordinates are
     * read straight away.
     */
    public static void selectUnit(Unit unit) {
        selectedUnit = unit;
        cursorUnit.mapX = selectedUnit.mapX;
        cursorUnit.mapY = selectedUnit.mapY;
        // A shift by 4 multiplies by 16, so tile 3 gives pixel 48.
        cursorUnit.pixelX = cursorUnit.mapX << 4;
        cursorUnit.pixelY = cursorUnit.mapY << 4;
    }

    /**
     * Clears the selected unit so that getSelectedPixelX and getSelectedPixelY fall back to the
     * cursor position.
     */
    public static void selectPosition(byte x, byte y) {
        selectedUnit = null;
        cursorUnit.mapX = x;
        cursorUnit.mapY = y;
        cursorUnit.pixelX = cursorUnit.mapX << 4;
        cursorUnit.pixelY = cursorUnit.mapY << 4;
    }

    /**
     * Prefers the selected unit's own pixel position and uses the cursor's only when nothing is
     * selected.
     */
    public static int getSelectedPixelX() {
        return selectedUnit != null ? selectedUnit.pixelX : cursorUnit.pixelX;
    }

    public static int getSelectedPixelY() {
        return selectedUnit != null ? selectedUnit.pixelY : cursorUnit.pixelY;
    }

    /**
     * Only kind 0 is visible to the tile and position finders; readUnit uses 0 and the cursor uses
     * 2.
     */
    public Unit(byte kind) {
        this.kind = kind;
    }

    /**
     * Returns 999 when no unit has that id or the code is outside 0 to 16. Codes 0 and 7 return
     * the shared statics, but the unit must still exist. Byte fields come back sign-extended.
     */
    public static int getAttribute(byte unitId, byte attribute) {
        byte value;
        Unit unit = findById(unitId);
        if (unit == null) {
            return 999;
        } else {
            switch (attribute) {
                case 0:
                    value = sharedStatA;
                    return value;
                case 1:
                    value = unit.hp;
                    return value;
                case 2:
                    value = unit.mp;
                    return value;
                case 3:
                    value = unit.actionPoints;
                    return value;
                case 4:
                    value = unit.unitClass;
                    return value;
                case 5:
                    value = unit.rank;
                    return value;
                case 6:
                    value = unit.attack;
                    return value;
                case 7:
                    value = sharedStatB;
                    return value;
                case 8:
                    // Code 8 reports the inverse of alive: 0 for a living unit and 1 for a fallen
                    // one.
                    if (unit.alive) {
                        value = 0;
                    } else {
                        value = 1;
                    }

                    return value;
                case 9:
                    value = unit.bonus;
                    return value;
                case 10:
                    value = unit.maxHp;
                    return value;
                case 11:
                    value = unit.maxMp;
                    return value;
                case 12:
                    value = unit.maxActionPoints;
                    return value;
                case 13:
                    value = unit.mapX;
                    return value;
                case 14:
                    value = unit.mapY;
                    return value;
                case 15:
                    value = unit.spriteIndex;
                    return value;
                case 16:
                    value = unit.attackPose;
                    return value;
                default:
                    return 999;
            }
        }
    }

    /**
     * Uses the same codes as getAttribute and returns false for an unknown unit or code. Codes 0
     * to 7 add amount and wrap to a byte, so hp 120 plus 10 becomes -126; codes 9 to 16 replace
     * the field with amount cast to a byte.
     */
    public static boolean modifyAttribute(int unitId, int attribute, int amount) {
        Unit unit = findById(unitId);
        if (unit == null) {
            return false;
        } else {
            switch (attribute) {
                case 0:
                    sharedStatA = (byte) (sharedStatA + amount);
                    return true;
                case 1:
                    unit.hp = (byte) (unit.hp + amount);
                    return true;
                case 2:
                    unit.mp = (byte) (unit.mp + amount);
                    return true;
                case 3:
                    unit.actionPoints = (byte) (unit.actionPoints + amount);
                    return true;
                case 4:
                    unit.unitClass = (byte) (unit.unitClass + amount);
                    return true;
                case 5:
                    unit.rank = (byte) (unit.rank + amount);
                    return true;
                case 6:
                    unit.attack = (byte) (unit.attack + amount);
                    return true;
                case 7:
                    sharedStatB = (byte) (sharedStatB + amount);
                    return true;
                case 8:
                    // Only amount 1 marks the unit fallen; any other amount revives it, matching
                    // getAttribute code 8.
                    if (amount == 1) {
                        unit.alive = false;
                    } else {
                        unit.alive = true;
                    }

                    return true;
                case 9:
                    unit.bonus = (byte) amount;
                    return true;
                case 10:
                    unit.maxHp = (byte) amount;
                    return true;
                case 11:
                    unit.maxMp = (byte) amount;
                    return true;
                case 12:
                    unit.maxActionPoints = (byte) amount;
                    return true;
                case 13:
                    unit.mapX = (byte) amount;
                    // The pixel coordinate is recomputed with the tile so that drawing stays
                    // aligned with the new tile position.
                    unit.pixelX = unit.mapX << 4;
                    return true;
                case 14:
                    unit.mapY = (byte) amount;
                    unit.pixelY = unit.mapY << 4;
                    return true;
                case 15:
                    unit.spriteIndex = (byte) amount;
                    return true;
                case 16:
                    unit.attackPose = (byte) amount;
                    return true;
                default:
                    return false;
            }
        }
    }
}
