import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

// Represents a timed action in the game (animation, movement, effect, etc.)
// These are queued in GameAction.pending and processed each frame
// by the GameAction.runAction() method.
//
// There are two groups of action types:
//   TYPE_xxx   - Script actions, effects and checks
//   TYPE_SKILL_xxx - Combat skills, run through applyCommand
//
public class GameAction {

	public byte type;       // action type identifier
	public int delay;       // frames to wait before executing (countdown)

	// Serialized fields (only present in saved game data)
	private short value;    // value (e.g., duration or attribute value)
	private byte arg1;      // first argument (e.g., unit id)
	private byte arg2;      // second argument (e.g., direction)
	private byte arg3;      // third argument (e.g., speed)
	private byte arg4;      // fourth argument

	// Action type codes
	// 1-26: script, effect and check actions
	public final static byte TYPE_BLINK = 1;           // blink a unit for a while
	public final static byte TYPE_WALK = 2;            // walk animation
	public final static byte TYPE_HOP = 3;             // hop by hopOffsets, then remove the unit
	public final static byte TYPE_SELECT_UNIT = 4;     // select a unit
	public final static byte TYPE_SELECT_TILE = 5;     // select a map position
	public final static byte TYPE_CURSOR_WALK = 6;     // walk after selecting the selected unit's position
	public final static byte TYPE_TALK = 7;            // exchange between two units, or a message
	public final static byte TYPE_MELEE = 10;          // melee attack (sword effect + hp loss)
	public final static byte TYPE_RANGED = 12;         // ranged attack (arrow + hp loss)
	public final static byte TYPE_WALK_END = 13;       // walk, then remove the unit
	public final static byte TYPE_CHOICE = 14;         // choice between options
	public final static byte TYPE_CHECK = 16;          // condition check
	public final static byte TYPE_CHANGE_ATTRIBUTE = 17; // apply an attribute change to a unit
	public final static byte TYPE_STORY = 18;          // story text, scrolled over a number of frames
	public final static byte TYPE_AREA = 19;           // area effect (visual + damage zone)
	public final static byte TYPE_CHECK_AREA = 20;     // check whether a unit is inside an area
	public final static byte TYPE_CHECK_ADJACENT = 21; // check whether two units are adjacent
	public final static byte TYPE_CHECK_TURN = 22;     // check the turn number
	public final static byte TYPE_DELAYED_COMMAND = 23; // timer that then sets Unit.pendingCommand
	public final static byte TYPE_CURSOR_TO_UNIT = 24; // walk the cursor unit to a target
	public final static byte TYPE_MARK = 25;           // set Unit.pendingCommand
	public final static byte TYPE_CHANGE_JOB = 26;     // change job/class

	// 100-109: combat skill actions
	public final static byte TYPE_SKILL_ATTACK = 100;    // attack buff
	public final static byte TYPE_SKILL_DOUBLE_STRIKE = 101; // two melee attacks
	public final static byte TYPE_SKILL_LONG_STRIKE = 102; // 15 damage to one target
	public final static byte TYPE_SKILL_MOVE = 103;      // movement buff
	public final static byte TYPE_SKILL_LONG_SHOT = 104; // ranged attack that poisons for 3 rounds
	public final static byte TYPE_SKILL_VOLLEY = 105;    // 25 damage to up to three units in a line
	public final static byte TYPE_SKILL_HEAL = 106;      // heal up to 30
	public final static byte TYPE_SKILL_AREA_BLAST = 107; // 3x3 area attack
	public final static byte TYPE_SKILL_HASTE = 108;     // refill move power
	public final static byte TYPE_SKILL_MASS_HEAL = 109; // cross-shaped heal

	public Unit target = null;  // target unit for this action
	public int duration = 0;    // remaining frames for animation/effect
	public int phase = 0;       // animation phase counter

	// All queued actions
	public static Vector pending = new Vector();
	// Actions that have finished
	public static Vector ready = new Vector();

	// Hop offsets for TYPE_HOP: vertical steps of the hop, in pixels
	public static final int[] hopOffsets = {-5,-3,-1,0,0,1,3,5,0,0};

	// Walk/animation parameters
	public Unit unit = null;        // unit being animated
	private byte direction;          // facing/walking direction
	private int speed;               // walk distance in tiles
	private int started = 0;         // initialization flag for one-time setup
	private int halfPoint;           // halfway point for step animation
	private int stepCount;           // frames per tile
	private int stepSize;            // pixels to move per step
	private int stepDelta;           // map tile delta per step

	// Area effect parameters
	public int areaX;               // area bounds top-left X
	public int areaY;               // area bounds top-left Y
	public int areaWidth;           // area width in tiles
	public int areaHeight;          // area height in tiles
	public byte areaFlag = 8;       // sprite index of the area effect

	// Delay offset of the actions released by checks and choices
	private int group;

	// Scratch variables for the second walk of TYPE_CURSOR_TO_UNIT
	private static int secondDelay;
	private static byte secondDirection;
	private static byte secondDistance;
	private static byte secondDuration;

	// Number of actions read from bytes
	private static int createdCount = 0;

	// --- Constructors ---

	// Constructor for actions with no unit (dialog, timer, area, etc.)
	public GameAction(byte actType, int wait, int val) {
		type = actType;
		delay = wait;
		duration = val;
	}

	// Constructor for actions involving a unit (walk, animation, etc.)
	public GameAction(byte act, int wait, Unit u, byte direc, int spd, int val) {
		type = act;
		delay = wait;
		unit = u;
		direction = direc;
		speed = spd;
		duration = val;
		initSteps(this);
	}

	// --- Serialization ---

	// Write an action to a stream.
	public static void writeTo(DataOutputStream dos, GameAction action) {
		try {
			// Record layout is 10 bytes: type, delay as a short, value as a short, arg1 to arg4,
			// then a zero pad byte. loadAll and fromBytes rely on this exact size. delay is cut to
			// 16 bits, so values outside -32768..32767 do not survive a round trip.
			dos.writeByte(action.type);
			dos.writeShort(action.delay);
			dos.writeShort(action.value);
			dos.writeByte(action.arg1);
			dos.writeByte(action.arg2);
			dos.writeByte(action.arg3);
			dos.writeByte(action.arg4);
			dos.writeByte(0);
		} catch (Exception ex) {
			System.out.println("error Player.toByte: " + ex);
		}
	}

	// Create a GameAction from a byte array.
	public static GameAction fromBytes(byte[] data) {
		// data must hold at least 10 bytes; byte 0 is the type and the rest is the payload.
		GameAction action = null;
		byte t = data[0];
		try {
			action = new GameAction(t, 0, 0);
		} catch (Exception ex) {
			System.out.println("BUG: classList newInstane " + ex);
		}
		// Bytes 1 to 9 of the record. readFrom consumes only the first 8, so the last byte is the
		// pad written by writeTo.
		byte[] payload = new byte[9];
		System.arraycopy(data, 1, payload, 0, payload.length);
		readFrom(payload, action);
		return action;
	}

	// Route an action to its handler.
	public static void runAction(GameAction action) {
		// Type codes without a case do nothing here and never reach ready.
		switch (action.type) {
			case TYPE_CURSOR_WALK:
				walkCursor(action);
				break;
			case TYPE_BLINK:
				blink(action);
				break;
			case TYPE_WALK:
				walkTick(action);
				break;
			case TYPE_HOP:
				hop(action);
				break;
			case TYPE_SELECT_UNIT:
				selectTarget(action);
				break;
			case TYPE_SELECT_TILE:
				selectTile(action);
				break;
			case TYPE_TALK:
				talk(action);
				break;
			case TYPE_WALK_END:
				finishWalk(action);
				break;
			case TYPE_CHOICE:
				showChoice(action);
				break;
			case TYPE_CHECK:
				checkCondition(action);
				break;
			case TYPE_CHANGE_ATTRIBUTE:
				changeAttribute(action);
				break;
			case TYPE_STORY:
				tellStory(action);
				break;
			case TYPE_AREA:
				triggerArea(action);
				break;
			case TYPE_CHECK_AREA:
				checkArea(action);
				break;
			case TYPE_MELEE:
			case TYPE_RANGED:
			case TYPE_SKILL_ATTACK:
			case TYPE_SKILL_DOUBLE_STRIKE:
			case TYPE_SKILL_LONG_STRIKE:
			case TYPE_SKILL_MOVE:
			case TYPE_SKILL_LONG_SHOT:
			case TYPE_SKILL_VOLLEY:
			case TYPE_SKILL_HEAL:
			case TYPE_SKILL_AREA_BLAST:
			case TYPE_SKILL_HASTE:
			case TYPE_SKILL_MASS_HEAL:
				action.applyCommand(action.type);
				break;
			case TYPE_CHECK_ADJACENT:
				checkAdjacent(action);
				break;
			case TYPE_CHECK_TURN:
				checkTurn(action);
				break;
			case TYPE_DELAYED_COMMAND:
				setDelayedCommand(action);
				break;
			case TYPE_CURSOR_TO_UNIT:
				moveCursorTo(action);
				break;
			case TYPE_MARK:
				setMarker(action);
				break;
			case TYPE_CHANGE_JOB:
				promote(action);
				break;
		}
	}

	public static boolean readFrom(byte[] data, GameAction dst) {
		// Counts every record parsed, including ones cut short.
		createdCount++;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;

		bais = new ByteArrayInputStream(data);
		dis = new DataInputStream(bais);

		try {
			// A short read leaves the remaining fields as they were.
			dst.delay = dis.readShort();
			dst.value = dis.readShort();
			dst.arg1 = dis.readByte();
			dst.arg2 = dis.readByte();
			dst.arg3 = dis.readByte();
			dst.arg4 = dis.readByte();
		} catch (IOException ex) {
		}

		try {
			if (dis != null) dis.close();
		} catch (Exception ex) {
		}
		try {
			if (bais != null) bais.close();
		} catch (Exception ex) {
		}

		// Post-read initialization based on action type
		switch (dst.type) {
			case TYPE_CURSOR_WALK:
			case TYPE_WALK:
			case TYPE_WALK_END:
				dst.duration = dst.value;
				dst.unit = Unit.findById(dst.arg1);
				dst.direction = dst.arg2;
				dst.speed = dst.arg3;
				// initSteps needs duration and speed set first, and may shorten duration.
				initSteps(dst);
				break;
			case TYPE_BLINK:
				dst.duration = dst.value;
				dst.target = Unit.findById(dst.arg1);
				break;
			case TYPE_STORY:
				dst.duration = dst.value;
				dst.unit = Unit.findById(dst.arg1);
				break;
			case TYPE_SELECT_UNIT:
				dst.target = Unit.findById(dst.arg1);
				break;
			case TYPE_TALK:
				dst.duration = dst.value;
				dst.target = Unit.findById(dst.arg1);
				dst.unit = Unit.findById(dst.arg2);
				break;
			case TYPE_CHOICE:
				dst.group = dst.value;
				break;
			case TYPE_CHECK:
				dst.group = dst.value;
				break;
			case TYPE_AREA:
				dst.duration = dst.value;
				dst.areaX = dst.arg1;
				dst.areaY = dst.arg2;
				dst.areaHeight = dst.arg3;
				dst.areaWidth = dst.arg4;
				break;
			case TYPE_CURSOR_TO_UNIT:
				dst.target = Unit.findById(dst.arg1);
				break;
			case TYPE_MELEE:
			case TYPE_RANGED:
				dst.unit = Unit.findById(dst.arg1);
				dst.direction = dst.arg2;
				break;
			case TYPE_CHECK_ADJACENT:
				dst.group = dst.value;
				break;
			case TYPE_CHECK_TURN:
				dst.group = dst.value;
				break;
			case TYPE_DELAYED_COMMAND:
				// A nonzero command waits 12 frames after the delay; a zero one fires on the first
				// frame after the delay.
				if (dst.value != 0) {
					dst.duration = 12;
					break;
				}
				dst.duration = 0;
				break;
			case TYPE_CHECK_AREA:
				dst.group = dst.value;
				dst.areaX = dst.arg2;
				dst.areaY = dst.arg3;
				// arg4 packs the area as height*10+width; for example 23 gives areaHeight 2 and
				// areaWidth 3.
				byte encoded = dst.arg4;
				dst.areaHeight = encoded / 10;
				dst.areaWidth = encoded % 10;
				break;
		}
		return true;
	}

	// TYPE_BLINK: Blink the target unit while the duration runs down.
	private static void blink(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			if (action.duration <= 0) {
				ready.addElement(action);
			}
			return;
		}
		action.duration--;
		action.phase--;
		// phase alternates 0, -1, 0, -1, so the target is hidden on every other frame.
		if (action.phase < -1) {
			action.phase = 0;
		}
		if (action.phase < 0) {
			action.target.alive = false;
		} else {
			action.target.alive = true;
		}
		if (action.duration <= 0) {
			// The target is always left visible when the blink ends.
			action.target.alive = true;
			ready.addElement(action);
			return;
		}
	}

	// TYPE_HOP: Move the unit vertically by hopOffsets, then remove it.
	private static void hop(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		if (action.phase >= hopOffsets.length) {
			ready.addElement(action);
			return;
		}
		// Floating text units are created hidden; the hop shows them from its first step.
		action.unit.alive = true;
		// The offsets add up to 0, so after the ten steps the unit is back at its starting height
		// when it is removed.
		action.unit.pixelY += hopOffsets[action.phase];
		action.phase++;
		if (action.phase >= hopOffsets.length) {
			Unit.units.removeElement(action.unit);
			ready.addElement(action);
			return;
		}
	}

	// Initialize walk animation parameters from speed and duration.
	public static void initSteps(GameAction ga) {
		// Zero speed means standing still: no pixel or tile movement, one-frame steps.
		if (ga.speed == 0) {
			ga.phase = 0;
			ga.halfPoint = 1;
			ga.stepCount = 1;
			ga.stepSize = 0;
			ga.stepDelta = 0;
			return;
		}
		if (ga.speed > ga.duration) {
			// More tiles than frames: each frame moves a whole step of several tiles. Example:
			// speed 4, duration 2 gives stepSize 32 px and stepDelta 2, one step per frame.
			// duration must be positive on this path.
			ga.stepSize = ga.speed * 16 / ga.duration;
			ga.stepCount = 1;
			ga.halfPoint = 0;
			ga.phase = 0;
			ga.stepDelta = ga.speed / ga.duration;
			return;
		}
		// Duration is rounded down to a multiple of speed so every tile gets the same number of
		// frames. Example: speed 2, duration 9 becomes 8, so stepCount 4, halfPoint 2 and stepSize
		// 4 px, which is 16 px per tile.
		if (ga.duration % ga.speed != 0) {
			ga.duration -= ga.duration % ga.speed;
		}
		if (ga.duration < ga.speed) {
			ga.duration = ga.speed;
		}
		ga.phase = 0;
		ga.stepCount = ga.duration / ga.speed;
		ga.halfPoint = ga.stepCount >> 1;
		ga.stepSize = 16 / ga.stepCount;
		ga.stepDelta = 1;
	}

	// TYPE_WALK: One tick of walk animation.
	private static boolean walkTick(GameAction action) {
		if (action.duration <= 0) {
			ready.addElement(action);
			return true;
		}
		if (action.delay > 0) {
			action.delay--;
			if (action.duration <= 0) {
				ready.addElement(action);
				return true;
			}
			return false;
		}
		action.unit.facing = action.direction;
		switch (action.direction) {
			case 0: // DIR_UP
				action.unit.pixelY -= action.stepSize;
				// The tile coordinate changes once per tile, at the middle frame of the step,
				// while the pixel position moves every frame.
				if (action.phase == action.halfPoint) {
					action.unit.mapY -= action.stepDelta;
				}
				break;
			case 1: // DIR_RIGHT
				action.unit.pixelX += action.stepSize;
				if (action.phase == action.halfPoint) {
					action.unit.mapX += action.stepDelta;
				}
				break;
			case 2: // DIR_DOWN
				action.unit.pixelY += action.stepSize;
				if (action.phase == action.halfPoint) {
					action.unit.mapY += action.stepDelta;
				}
				break;
			case 3: // DIR_LEFT
				action.unit.pixelX -= action.stepSize;
				if (action.phase == action.halfPoint) {
					action.unit.mapX -= action.stepDelta;
				}
				break;
		}
		action.phase++;
		if (action.phase >= action.stepCount) {
			action.phase = 0;
		}
		action.duration--;
		// Only units of kind 0 alternate walk frames, once every two frames.
		if ((action.duration & 1) == 0 && action.unit.kind == 0) {
			action.unit.walkFrame = 1 - action.unit.walkFrame;
		}
		if (action.duration <= 0) {
			ready.addElement(action);
			return true;
		}
		return false;
	}

	// TYPE_WALK_END: Walk and then remove unit from scene.
	private static void finishWalk(GameAction action) {
		if (walkTick(action)) {
			Unit.units.removeElement(action.unit);
		}
	}

	// TYPE_CURSOR_WALK: Walk animation that first selects the selected unit's position once.
	private static void walkCursor(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			if (action.duration <= 0) {
				ready.addElement(action);
			}
			return;
		}
		if (action.started == 0) {
			if (Unit.selectedUnit != null) {
				Unit.selectPosition(Unit.selectedUnit.mapX, Unit.selectedUnit.mapY);
			}
			action.started = 1;
		}
		if (walkTick(action)) {
			ready.addElement(action);
		}
	}

	// TYPE_SELECT_UNIT: Select the target unit.
	private static void selectTarget(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		Unit.selectUnit(action.target);
		ready.addElement(action);
	}

	// TYPE_SELECT_TILE: Select the map position given by arg1/arg2.
	private static void selectTile(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		Unit.selectPosition(action.arg1, action.arg2);
		ready.addElement(action);
	}

	// TYPE_TALK: Show an exchange between two units, holding back pending actions
	// until the player is done; with a single unit, just count the duration down.
	private static void talk(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		if (action.target != null) {
			Unit.selectedUnit = action.target;
			action.target.walkFrame = 1 - action.target.walkFrame;
		}
		if (action.unit != null) {
			Unit.currentLine = action.unit;
		}
		if (action.target != null && action.unit != null) {
			Unit.talking = true;
			Unit.speakerId = action.target.id;
			// Every 10 frames the target's attack pose flips.
			if (action.phase == 0) {
				action.phase = 10;
				if (action.target.attackPose == 0) {
					action.target.attackPose = 1;
				} else {
					action.target.attackPose = 0;
				}
			}
			action.phase--;
			// phaseDone is set when the player is done; it is cleared below so the next exchange
			// waits again.
			if (!Unit.phaseDone) {
				Unit.paused = true;
				Enumeration e = pending.elements();
				while (e.hasMoreElements()) {
					GameAction pa = (GameAction)e.nextElement();
					// Each held action's delay goes up by one here while its own handler lowers it
					// by one each frame, so the queue stands still until the player is done.
					// Delays of 10000 and over, and actions already at 0, keep running.
					if (pa.delay < 10000 && pa.delay > 0) {
						pa.delay++;
					}
				}
				return;
			}
			action.unit = null;
			Unit.currentLine = null;
			Unit.paused = false;
			Unit.phaseDone = false;
			Unit.scrollLine = 0;
			Unit.speakerId = 0;
			action.target.attackPose = 0;
			ready.addElement(action);
			return;
		}
		Unit.talking = false;
		action.duration--;
		// A single-unit message ends when duration reaches 1, not 0.
		if (action.duration <= 1) {
			action.unit = null;
			Unit.currentLine = null;
			ready.addElement(action);
			return;
		}
	}

	// --- Combat skill execution ---
	// Called per-frame for skill and skill effect GameActions (types 10, 12 and 100-109).
	// Dispatches to specific skill handlers based on the action type.
	public void applyCommand(byte actType) {
		// unit and unit.target must be non-null; both are used on every path below.
		if (delay > 0) {
			delay--;
			return;
		}
		unit.attackPose = 1;
		String msg = "";
		int offset = 0;
		int actDelay = 0;

		switch (actType) {
			case TYPE_MELEE: {
					GameAction ga = new GameAction(TYPE_AREA, 0, 8);
					ga.areaX = unit.target.mapX;
					ga.areaY = unit.target.mapY;
					ga.areaHeight = 1;
					ga.areaWidth = 1;
					ga.areaFlag = 0;
					unit.target.hp -= unit.attack - unit.target.defense;
					msg = "\u4f53 -" + (unit.attack - unit.target.defense);
					pending.addElement(ga);
				} break;

			case TYPE_RANGED: {
					Unit fx = new Unit((byte) 3);
					fx.facing = unit.facing;
					fx.mapX = unit.target.mapX;
					fx.mapY = unit.target.mapY;
					// The projectile starts one tile behind the target, opposite the caster's
					// facing, then walks one tile in 4 frames onto the target and is removed.
					if (unit.facing == 0) {
						fx.mapY++;
					} else if (unit.facing == 1) {
						fx.mapX--;
					} else if (unit.facing == 2) {
						fx.mapY--;
					} else if (unit.facing == 3) {
						fx.mapX++;
					}
					fx.pixelX = fx.mapX << 4;
					fx.pixelY = fx.mapY << 4;
					fx.spriteIndex = 1;
					msg = "\u4f53 -" + (unit.attack - unit.target.defense);
					unit.target.hp -= unit.attack - unit.target.defense;
					duration = hopOffsets.length;
					GameAction ga = new GameAction(TYPE_WALK_END, 0, fx, unit.facing, 1, 4);
					Unit.units.addElement(fx);
					pending.addElement(ga);
				} break;

			// Attack buff on the target
			case TYPE_SKILL_ATTACK: {
					Unit fx = new Unit((byte) 6);
					fx.mapX = unit.target.mapX;
					fx.mapY = unit.target.mapY;
					fx.pixelX = fx.mapX << 4;
					fx.pixelY = fx.mapY << 4;
					fx.spriteIndex = 3;
					msg = "\u653b +5";   // "Attack+5" in Chinese
					// The bonus is added only when no buff is active, so casting again refreshes
					// the counter to 4 without stacking.
					if (unit.target.attackBuff < 1) {
						unit.target.attack += 5;
					}
					unit.target.attackBuff = 4;
					unit.mp -= 10;
					GameAction ga = new GameAction(TYPE_HOP, 0, 0);
					ga.unit = fx;
					ga.phase = 0;
					Unit.units.addElement(fx);
					pending.addElement(ga);
				} break;

			// Double strike: two melee attacks, costing 15 MP
			case TYPE_SKILL_DOUBLE_STRIKE: {
					GameAction ga = new GameAction(TYPE_MELEE, 0, 0);
					// The second strike runs 20 frames after the first.
					GameAction ga2 = new GameAction(TYPE_MELEE, 20, 0);
					ga.unit = unit;
					unit.mp -= 15;
					ga2.unit = unit;
					pending.addElement(ga);
					pending.addElement(ga2);
					// Returns before the shared text, blink and attribute update, because each
					// queued TYPE_MELEE adds its own.
					ready.addElement(this);
					return;
				}

			// 15 damage to the target, with an area effect (costs 5 MP)
			case TYPE_SKILL_LONG_STRIKE: {
					GameAction ga = new GameAction(TYPE_AREA, 0, 8);
					ga.areaX = unit.target.mapX;
					ga.areaY = unit.target.mapY;
					ga.areaHeight = 1;
					ga.areaWidth = 1;
					ga.areaFlag = 4;
					unit.target.hp -= 15;
					unit.mp -= 5;
					msg = "\u4f53 -15";
					pending.addElement(ga);
				} break;

			// Move buff on the target
			case TYPE_SKILL_MOVE: {
					Unit fx = new Unit((byte) 6);
					fx.mapX = unit.target.mapX;
					fx.mapY = unit.target.mapY;
					fx.pixelX = fx.mapX << 4;
					fx.pixelY = fx.mapY << 4;
					fx.spriteIndex = 5;
					msg = "\u79fb +1";    // "Move+1" in Chinese
					// Same no-stacking rule as the attack buff.
					if (unit.target.moveBuff < 1) {
						unit.target.maxActionPoints += 2;
					}
					unit.target.moveBuff = 4;
					unit.mp -= 5;
					GameAction ga = new GameAction(TYPE_HOP, 0, 0);
					ga.unit = fx;
					ga.phase = 0;
					Unit.units.addElement(fx);
					pending.addElement(ga);
				} break;

			// Poison: queue a TYPE_RANGED action and mark the target for 3 rounds
			case TYPE_SKILL_LONG_SHOT: {
					GameAction ga = new GameAction(TYPE_RANGED, 0, 0);
					ga.unit = unit;
					unit.mp -= 5;
					unit.target.marked = 4;
					pending.addElement(ga);
					// Returns early like the double strike; the queued TYPE_RANGED action does the
					// visuals and damage.
					ready.addElement(this);
					return;
				}

			// Area attack: damage up to three tiles in a line starting at the cursor
			case TYPE_SKILL_VOLLEY: {
					msg = "\u4f53 -25";  // "HP -25" in Chinese
					byte ex = 0;
					byte ey = 0;
					Unit fx = new Unit((byte) 3);
					fx.facing = unit.facing;
					fx.mapX = Unit.cursorUnit.mapX;
					fx.mapY = Unit.cursorUnit.mapY;
					fx.pixelX = fx.mapX << 4;
					fx.pixelY = fx.mapY << 4;
					fx.spriteIndex = 1;
					Unit.units.addElement(fx);
					duration = hopOffsets.length;
					GameAction ga = new GameAction(TYPE_WALK_END, actDelay, fx, unit.facing, 3, 6);
					pending.addElement(ga);
					unit.mp -= 10;
					int d = actDelay;
					Unit target;
					// The tile is looked up before the offset moves, so the three tiles are the
					// cursor tile and the next two in the facing direction. Only units on the
					// target's side are hit.
					for (int i = 0; i < 3; ++i) {
						target = Unit.findByTile((byte)(Unit.cursorUnit.mapX + ex), (byte)(Unit.cursorUnit.mapY + ey), unit.target.side);
						if (unit.facing == 0) {
							ex = 0; ey--;
						} else if (unit.facing == 1) {
							ex++; ey = 0;
						} else if (unit.facing == 2) {
							ex = 0; ey++;
						} else if (unit.facing == 3) {
							ex--; ey = 0;
						}
						if (target != null) {
							// This hit never takes hp below 0.
							if (target.hp > 25) target.hp -= 25;
							else target.hp = 0;
							// The main target gets the shared text and blink after the switch;
							// every other hit gets its own, each 20 frames after the previous one.
							if (target.mapX == unit.target.mapX && target.mapY == unit.target.mapY) {
								unit.target = target;
								d += 20;
							} else {
								fx = new Unit((byte) 4);
								fx.mapX = target.mapX;
								fx.mapY = target.mapY;
								fx.pixelX = fx.mapX << 4;
								fx.pixelY = fx.mapY << 4;
								fx.label = msg;
								fx.alive = false;
								Unit.units.addElement(fx);
								ga = new GameAction(TYPE_HOP, d, 0);
								ga.unit = fx;
								ga.phase = 0;
								pending.addElement(ga);
								ga = new GameAction(TYPE_BLINK, d, 4);
								ga.target = target;
								pending.addElement(ga);
								d += 20;
							}
						}
					}
				} break;

			// Heal the target by up to 30 hp
			case TYPE_SKILL_HEAL: {
					Unit fx = new Unit((byte) 6);
					fx.mapX = unit.target.mapX;
					fx.mapY = unit.target.mapY;
					fx.pixelX = fx.mapX << 4;
					fx.pixelY = fx.mapY << 4;
					fx.spriteIndex = 6;
					msg = "\u4f53 +30";   // "HP+30" in Chinese
					// Heals the missing hp, at most 30; hp 90 of 100 heals 10.
					byte amt = (byte)(unit.target.maxHp - unit.target.hp);
					if (amt > 30) amt = 30;
					unit.target.hp += amt;
					unit.mp -= 5;
					GameAction ga = new GameAction(TYPE_HOP, 0, 0);
					ga.unit = fx;
					ga.phase = 0;
					Unit.units.addElement(fx);
					pending.addElement(ga);
				} break;

			// Area blast: area effect + damage in 3x3 area
			case TYPE_SKILL_AREA_BLAST: {
					GameAction ga = new GameAction(TYPE_AREA, 0, 8);
					ga.areaX = areaX;
					ga.areaY = areaY;
					ga.areaHeight = 3;
					ga.areaWidth = 3;
					ga.areaFlag = 4;
					pending.addElement(ga);
					msg = "\u4f53 -10";
					unit.mp -= 10;
					for (int i = ga.areaX; i < ga.areaX + 3; i++) {
						for (int j = ga.areaY; j < ga.areaY + 3; j++) {
							// The main target is always hit; other units of its side in the 3x3
							// square must also be within 2 tiles of the caster on both axes.
							if (i == unit.target.mapX && j == unit.target.mapY) {
								unit.target.hp -= 10;
								continue;
							}
							Unit target = Unit.findByTile((byte)i, (byte)j, unit.target.side);
							if (target != null) {
								int d1 = i - unit.mapX;
								int d2 = j - unit.mapY;
								if (d1 < 0) d1 = -d1;
								if (d2 < 0) d2 = -d2;
								if (d1 <= 2 && d2 <= 2) {
									target.hp -= 10;
									offset++;
									Unit fx = new Unit((byte) 4);
									fx.mapX = (byte)i;
									fx.mapY = (byte)j;
									fx.pixelX = fx.mapX << 4;
									fx.pixelY = fx.mapY << 4;
									fx.label = msg;
									fx.alive = false;
									Unit.units.addElement(fx);
									GameAction textAction = new GameAction(TYPE_HOP, 20 * offset, 0);
									GameAction ga2 = new GameAction(TYPE_BLINK, 20 * offset, 4);
									ga2.target = target;
									pending.addElement(ga2);
									textAction.unit = fx;
									textAction.phase = 0;
									pending.addElement(textAction);
								}
							}
						}
					}
					// One more step so the main target's text comes after the other hits; with two
					// other hits they show at 20 and 40 and the main text at 60.
					offset++;
					actDelay += offset * 20;
				} break;

			// Refill the target's move power, with an area effect
			case TYPE_SKILL_HASTE: {
					GameAction ga = new GameAction(TYPE_AREA, 0, 24);
					ga.areaX = unit.target.mapX;
					ga.areaY = unit.target.mapY;
					ga.areaHeight = 1;
					ga.areaWidth = 1;
					ga.areaFlag = 7;
					pending.addElement(ga);
					msg = "\u79fb\u52a8\u529b\u6ee1"; // "Move power full" in Chinese
					unit.target.actionPoints = unit.target.maxActionPoints;
					unit.mp -= 10;
				} break;

			// Cross-shaped area heals up to 40 hp
			case TYPE_SKILL_MASS_HEAL: {
					msg = "\u4f53 +40"; // "HP+40" in Chinese
					unit.mp -= 20;
					for (int i = areaX; i < areaX + 3; i++) {
						for (int j = areaY; j < areaY + 3; j++) {
							// Keeps only the cross: the middle row and middle column, 5 of the 9
							// cells.
							if (j != areaY + 1 && i != areaX + 1) continue;
							if (unit.target.mapX == i && unit.target.mapY == j) {
								Unit target = unit.target;
								byte amt = (byte)(target.maxHp - target.hp);
								if (amt > 40) amt = 40;
								target.hp += amt;
								continue;
							}
							Unit target = Unit.findByTile((byte)i, (byte)j, unit.side);
							if (target != null) {
								int d1 = i - unit.mapX;
								int d2 = j - unit.mapY;
								if (d1 < 0) d1 = -d1;
								if (d2 < 0) d2 = -d2;
								// Other units must be within a walking distance of 2 from the
								// caster; this heal looks up the caster's side, the blast the
								// target's side.
								if (d1 + d2 <= 2) {
									byte amt = (byte)(target.maxHp - target.hp);
									if (amt > 40) amt = 40;
									target.hp += amt;
									offset++;
									Unit fx = new Unit((byte) 4);
									fx.mapX = (byte)i;
									fx.mapY = (byte)j;
									fx.pixelX = fx.mapX << 4;
									fx.pixelY = fx.mapY << 4;
									fx.label = msg;
									fx.alive = false;
									Unit.units.addElement(fx);
									GameAction ga = new GameAction(TYPE_HOP, 20 * offset, 0);
									GameAction ga2 = new GameAction(TYPE_BLINK, 20 * offset, 4);
									ga2.target = target;
									pending.addElement(ga2);
									ga.unit = fx;
									ga.phase = 0;
									pending.addElement(ga);
								}
							}
						}
					}
					offset++;
					actDelay += offset * 20;
				} break;
		}

		// Common post: floating text, blink and attribute update after all skill types
		Unit fx = new Unit((byte) 4);
		fx.mapX = unit.target.mapX;
		fx.mapY = unit.target.mapY;
		fx.pixelX = fx.mapX << 4;
		fx.pixelY = fx.mapY << 4;
		fx.label = msg;
		fx.alive = false;
		Unit.units.addElement(fx);
		GameAction ga = new GameAction(TYPE_HOP, actDelay, 0);
		ga.unit = fx;
		ga.phase = 0;
		pending.addElement(ga);
		ga = new GameAction(TYPE_BLINK, actDelay, 4);
		ga.target = unit.target;
		pending.addElement(ga);
		// The attribute update runs 10 frames after the text and blink.
		ga = new GameAction(TYPE_CHANGE_ATTRIBUTE, actDelay + 10, 0);
		ga.arg1 = unit.id;
		ga.value = 0;
		ga.arg2 = 0;
		ga.arg3 = 16;
		pending.addElement(ga);
		ready.addElement(this);
	}

	// TYPE_CHANGE_JOB: Promote a unit to a higher class with visual effects.
	private static void promote(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		GameAction ga = new GameAction(TYPE_AREA, 0, 16);
		ga.areaX = action.unit.mapX;
		ga.areaY = action.unit.mapY;
		ga.areaHeight = 1;
		ga.areaWidth = 1;
		ga.areaFlag = 7;
		pending.addElement(ga);
		String msg = "\u8f6c\u804c";
		Unit fx = new Unit((byte) 4);
		fx.mapX = action.unit.mapX;
		fx.mapY = action.unit.mapY;
		fx.pixelX = fx.mapX << 4;
		fx.pixelY = fx.mapY << 4;
		fx.label = msg;
		fx.alive = false;
		Unit.units.addElement(fx);
		GameAction ga2 = new GameAction(TYPE_HOP, 0, 0);
		ga2.unit = fx;
		ga2.phase = 0;
		pending.addElement(ga2);
		ga2 = new GameAction(TYPE_CHANGE_ATTRIBUTE, 8, 0);
		ga2.arg1 = action.unit.id;
		ga2.value = (byte)Unit.nextRankSprite(action.unit.spriteIndex);
		ga2.arg2 = 0;
		ga2.arg3 = 15;
		pending.addElement(ga2);
		ready.addElement(action);
		// Message announcing the promotion
		ga2 = new GameAction(TYPE_TALK, 0, 20);
		// With no target, talk takes the single-unit path and only counts the 20 frames down. The
		// new unit carries the label and is not added to Unit.units.
		ga2.target = null;
		ga2.unit = new Unit((byte) 1);
		ga2.unit.id = 99;
		ga2.unit.label = Unit.getUnitName(action.unit.id) + "\u5347\u4e3a" + Unit.getRankTitle(action.unit);
		pending.addElement(ga2);
	}

	// TYPE_CHOICE: Hold back pending actions while the options are shown,
	// then release the actions of the chosen offset.
	private static void showChoice(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		byte cnt = action.arg1;
		byte idx = action.arg2;
		if (!Unit.phaseDone) {
			Unit.optionCount = cnt;
			Unit.paused = true;
			Unit.options = new Unit[cnt];
			for (int i = 0; i < cnt; ++i) {
				Unit.options[i] = Unit.findById(idx + i);
			}
			Enumeration e = pending.elements();
			while (e.hasMoreElements()) {
				GameAction pa = (GameAction)e.nextElement();
				// Same hold as in talk while the options are shown.
				if (pa.delay < 10000 && pa.delay > 0) {
					pa.delay++;
				}
			}
			return;
		}
		Unit.options = null;
		Unit.phaseDone = false;
		Unit.paused = false;
		Enumeration e = pending.elements();
		// optionIndex must be read before it is reset here; optionCount is still needed by the
		// range test below and is cleared only afterwards.
		int m = action.group + 100 * Unit.optionIndex;
		Unit.optionIndex = 0;
		while (e.hasMoreElements()) {
			GameAction pa = (GameAction)e.nextElement();
			// Only the chosen option's block [m, m+100) is shifted to start now. Example: group
			// 1000, two options, option 1 chosen: m is 1100 and a delay of 1150 becomes 50.
			if (pa.delay >= action.group && pa.delay < action.group + 100 * Unit.optionCount && pa.delay >= m && pa.delay < m + 100) {
				pa.delay -= m;
			}
		}
		Unit.optionCount = 0;
		ready.addElement(action);
	}

	// TYPE_CHECK: Conditional check on a unit's attribute.
	private static void checkCondition(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		byte id = action.arg1;
		byte col = action.arg2;
		byte op = action.arg3;
		byte ref = action.arg4;
		int val = Unit.getAttribute(id, col);
		// 999 from getAttribute ends the check without releasing anything.
		if (val == 999) {
			ready.addElement(action);
			return;
		}
		int result = 0;
		// Ops 0 to 5 are ==, !=, >=, <=, >, <; any other op never passes, so the check stays
		// pending.
		switch (op) {
			case 0:
				if (val == ref) result = 1;
				break;
			case 1:
				if (val != ref) result = 1;
				break;
			case 2:
				if (val >= ref) result = 1;
				break;
			case 3:
				if (val <= ref) result = 1;
				break;
			case 4:
				if (val > ref) result = 1;
				break;
			case 5:
				if (val < ref) result = 1;
				break;
		}
		if (result != 0) {
			Enumeration e = pending.elements();
			while (e.hasMoreElements()) {
				GameAction pa = (GameAction)e.nextElement();
				// Release: actions whose delay lies in [group, group+100) are shifted down by
				// group so they run relative to now; with group 300 a delay of 305 becomes 5.
				// Until the test passes the action is not put in ready, so it is tested again
				// every frame.
				if (pa.delay >= action.group && pa.delay < action.group + 100) {
					pa.delay -= action.group;
				}
			}
			ready.addElement(action);
			return;
		}
	}

	// TYPE_CHANGE_ATTRIBUTE: Apply an attribute change to a unit.
	private static void changeAttribute(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		short v = action.value;
		byte id = action.arg1;
		byte mode = action.arg2;
		byte col = action.arg3;
		// Only mode 0 changes anything; other modes just use up the action.
		if (mode == 0) {
			Unit.modifyAttribute(id, col, v);
		}
		ready.addElement(action);
	}

	// TYPE_DELAYED_COMMAND: Simple timer that stores a value in Unit.pendingCommand.
	private static void setDelayedCommand(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		action.duration--;
		if (action.duration > 0) {
			return;
		}
		short v = action.value;
		ready.addElement(action);
		Unit.pendingCommand = v;
	}

	// TYPE_STORY: Story text; counts down depending on Unit.storySpeed.
	private static void tellStory(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		if (action.unit != null) {
			Unit.currentLine = action.unit;
			Unit.storyMode = true;
		} else {
			System.out.println("BUG: sentence is null");
		}
		// storyFrames keeps the largest duration seen until the line ends.
		if (Unit.storyFrames < action.duration) {
			Unit.storyFrames = action.duration;
		}
		// storySpeed 0 counts down one per frame and 1 two per frame; 2 and 3 flip into each
		// other, so the count drops once every two frames.
		if (Unit.storySpeed == 0) {
			action.duration--;
		} else if (Unit.storySpeed == 1) {
			action.duration -= 2;
		} else if (Unit.storySpeed == 2) {
			Unit.storySpeed = 3;
		} else if (Unit.storySpeed == 3) {
			Unit.storySpeed = 2;
			action.duration--;
		}
		Unit.storyFramesLeft = action.duration;
		if (action.duration <= 0) {
			action.unit = null;
			Unit.currentLine = null;
			Unit.storyMode = false;
			Unit.storyFrames = 0;
			ready.addElement(action);
			return;
		}
	}

	// TYPE_AREA: Spawn a temporary area-effect unit.
	private static void triggerArea(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		// duration also drops on the creation frame, so with 8 the effect is created on the first
		// frame after the delay and removed on the eighth.
		action.duration--;
		if (action.started == 0) {
			action.started = 1;
			action.unit = new Unit((byte) 5);
			action.unit.areaHeight = action.areaHeight;
			action.unit.areaWidth = action.areaWidth;
			action.unit.areaX = action.areaX;
			action.unit.areaY = action.areaY;
			action.unit.spriteIndex = action.areaFlag;
			Unit.units.addElement(action.unit);
			return;
		}
		if (action.duration <= 0) {
			Unit.units.removeElement(action.unit);
			ready.addElement(action);
			return;
		}
	}

	// TYPE_CHECK_AREA: Check if a unit is inside a rectangular area.
	private static void checkArea(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		Unit u = Unit.findById(action.arg1);
		if (u == null) {
			ready.addElement(action);
			return;
		}
		// areaHeight bounds the x range and areaWidth the y range, matching how readFrom unpacks
		// them. Example: areaX 4 with areaHeight 2 accepts mapX 4 and 5.
		if (u.mapX >= action.areaX && u.mapX < action.areaX + action.areaHeight &&
			u.mapY >= action.areaY && u.mapY < action.areaY + action.areaWidth) {
			Enumeration e = pending.elements();
			while (e.hasMoreElements()) {
				GameAction pa = (GameAction)e.nextElement();
				// Same release rule as TYPE_CHECK.
				if (pa.delay >= action.group && pa.delay < action.group + 100) {
					pa.delay -= action.group;
				}
			}
			ready.addElement(action);
			return;
		}
	}

	// TYPE_CHECK_ADJACENT: Check if a unit is adjacent to another unit.
	private static void checkAdjacent(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		byte b2 = action.arg2;
		Unit u = Unit.findById(action.arg1);
		if (u == null) {
			ready.addElement(action);
			return;
		}
		Unit u2 = Unit.findById(b2);
		if (u2 == null) {
			ready.addElement(action);
			return;
		}
		int dx = u.mapX - u2.mapX;
		if (dx < 0) dx = -dx;
		int dy = u.mapY - u2.mapY;
		if (dy < 0) dy = -dy;
		// Distance 0 passes too, so two units on the same tile count as adjacent.
		if (dx + dy <= 1) {
			Enumeration e = pending.elements();
			while (e.hasMoreElements()) {
				GameAction pa = (GameAction)e.nextElement();
				// Same release rule as TYPE_CHECK.
				if (pa.delay >= action.group && pa.delay < action.group + 100) {
					pa.delay -= action.group;
				}
			}
			ready.addElement(action);
			return;
		}
	}

	// TYPE_CHECK_TURN: Check if the current turn has passed a given threshold.
	private static void checkTurn(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		byte level = action.arg1;
		// Passes only once turnCount is strictly greater than arg1.
		if (Unit.turnCount > level) {
			Enumeration e = pending.elements();
			while (e.hasMoreElements()) {
				GameAction pa = (GameAction)e.nextElement();
				// Same release rule as TYPE_CHECK.
				if (pa.delay >= action.group && pa.delay < action.group + 100) {
					pa.delay -= action.group;
				}
			}
			ready.addElement(action);
			return;
		}
	}

	// TYPE_CURSOR_TO_UNIT: Walk the cursor unit to the target: horizontal leg, then vertical leg.
	private static void moveCursorTo(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		// Reset first so a zero vertical distance leaves the second walk at speed 0, which
		// initSteps treats as standing still. These statics are only valid within one call.
		secondDelay = 0;
		secondDirection = 0;
		secondDistance = 0;
		secondDuration = 0;
		computeMovement(action);
		// delay is 0 here, having passed the check above.
		GameAction ga = new GameAction(TYPE_CURSOR_WALK, action.delay, Unit.cursorUnit, action.direction, action.speed, action.duration);
		GameAction ga2 = new GameAction(TYPE_CURSOR_WALK, secondDelay, Unit.cursorUnit, secondDirection, secondDistance, secondDuration);
		pending.addElement(ga);
		pending.addElement(ga2);
		ready.addElement(action);
	}

	// Compute walk directions and distances to move the cursor unit to the target position.
	private static void computeMovement(GameAction action) {
		Unit cur = Unit.cursorUnit;
		int dx = cur.mapX - action.target.mapX;
		int dy = cur.mapY - action.target.mapY;
		if (dx > 0) {
			action.direction = 3; // DIR_LEFT
			action.speed = (byte)dx;
			action.duration = action.speed;
		} else if (dx < 0) {
			action.direction = 1; // DIR_RIGHT
			action.speed = (byte)(-dx);
			action.duration = action.speed;
		}
		// The second leg starts as soon as the first leg's frames run out. If dx is 0 the first
		// leg keeps the action's own direction, speed and duration.
		secondDelay = action.delay + action.duration;
		if (dy > 0) {
			secondDirection = 0; // DIR_UP
			secondDistance = (byte)dy;
			secondDuration = secondDistance;
		} else if (dy < 0) {
			secondDirection = 2; // DIR_DOWN
			secondDistance = (byte)(-dy);
			secondDuration = secondDistance;
		}
	}

	// TYPE_MARK: Store arg1 in Unit.pendingCommand.
	private static void setMarker(GameAction action) {
		if (action.delay > 0) {
			action.delay--;
			return;
		}
		Unit.pendingCommand = action.arg1;
		ready.addElement(action);
	}

	// Load all game actions from an input stream, 10 bytes each.
	public static void loadAll(InputStream is) {
		// The loaded records replace the whole queue.
		pending.removeAllElements();
		byte[] buf = new byte[10];
		try {
			// Reads 10-byte records until the stream ends. At end of stream read returns -1, so n
			// stays negative and a trailing partial record is not added; the same test then ends
			// the loop.
			for (int n = 0; n >= 0;) {
				int i = 0;
				n = 0;
				while (i < buf.length) {
					n = is.read(buf, i, buf.length - i);
					if (n <= 0) {
						break;
					}
					i += n;
				}
				if (n >= 0 && i >= 0) {
					GameAction ga = GameAction.fromBytes(buf);
					pending.addElement(ga);
				}
			}
			is.close();
			buf = null;
			System.gc();
		} catch (Exception ex) {
		}
	}
}
