import java.io.DataInputStream;
import java.io.IOException;

/**
 * Four jobs in one class: the text bundle (/lang.dat), the byte-array reader of the data files,
 * the linked list Game keeps its actors in (a head made by new Entity(), nodes holding value),
 * and the records of a level file: objects, spawn templates and triggers, and the platform runs
 * Game builds from the tiles. Positions are fixed point (1024 per pixel, y up); platform runs
 * hold tile columns and rows instead.
 */
public class Entity {
    public Entity next;
    public Object value;
    /** Head: number of members. Platform: position in unitGrid. Template: variant. Object: argument. */
    public int number;
    public int worldX;
    public int worldY;
    /** Platform: run length. Trigger: references still to release. Spawn object: units spawned. */
    public int count;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /** Low 4 bits: how the object is activated (template: spawn side). Bit 4: the action's flag. */
    public int kindFlags;
    public byte type;
    public byte kind;
    public boolean enemySide;
    public int timer;
    public int triggerId;
    public int targetLevel;
    /** Item and drop objects: codes of the level drop table. Trigger: objects it queues. */
    public byte[] drops;
    public Actor actor;
    public static Game currentGame;
    public static final byte[] codeBuffer = new byte[1];
    public static Entity lastTarget;
    private static String[] texts;

    public Entity() {
    }

    /**
     * Reads one record of a level file: an object (section 0), a spawn template (1) or a trigger
     * (2). An object's box and position are stored in pixels, its timer in ms.
     */
    public Entity(DataInputStream in, byte section) throws IOException {
        if (section == 1) {
            type = in.readByte();
            kindFlags = in.readByte();
            kind = in.readByte();
            number = in.readByte();
            enemySide = in.readBoolean();
        } else if (section == 2) {
            // A trigger queues its objects once count references are released.
            type = 18;
            triggerId = -1;
            count = in.readByte();
            drops = readBytes(in);
        } else {
            kindFlags = in.readByte();
            minX = in.readShort() << 10;
            minY = in.readShort() << 10;
            maxX = in.readShort() << 10;
            maxY = in.readShort() << 10;
            worldX = in.readShort() << 10;
            worldY = in.readShort() << 10;
            type = in.readByte();
            kind = in.readByte();
            number = in.readShort();
            triggerId = in.readByte();
            targetLevel = in.readByte();
            timer = in.readShort();
            drops = readBytes(in);
        }
    }

    /**
     * A horizontal run of solid tiles: start column, row (0 = bottom) and length in tiles.
     */
    public Entity(int col, int row, int length) {
        worldX = col;
        worldY = row;
        count = length;
    }

    /**
     * Links a new node holding value in front of node before, or at the tail when before is null.
     */
    public void insert(Object value, Entity before) {
        Entity node = new Entity();
        node.value = value;
        Entity prev = this;
        while (prev.next != before) {
            prev = prev.next;
        }
        node.next = before;
        prev.next = node;
        ++number;
    }

    /**
     * Unlinks node. Its next is kept, so a walk that stands on it can still go on.
     */
    public void remove(Entity node) {
        Entity prev = this;
        while (prev.next != node) {
            prev = prev.next;
        }
        prev.next = node.next;
        --number;
    }

    public void clear() {
        next = null;
        number = 0;
    }

    /**
     * The members in list order, or null for an empty list. The values must be Entities.
     */
    public Entity[] toArray() {
        if (number == 0) {
            return null;
        }
        Entity[] members = new Entity[number];
        Entity node = next;
        for (int i = 0; i < members.length; i++) {
            members[i] = (Entity) node.value;
            node = node.next;
        }
        return members;
    }

    /**
     * Runs an object's action (type) or a trigger's. An action that ends at once releases
     * triggerId here; one that lasts hands triggerId to the Game or Unit member that releases it
     * when it ends (dialog, message, tutorial, shop, camera pan, walk), and a spawn's units release
     * it when the last of them dies.
     */
    public void activate() {
        Game g = currentGame;
        boolean flag = (kindFlags & 16) != 0;
        switch (type) {
        case 0: // release
            // Kind -2 is parked by Game and released when the player leaves the box.
            if (kind == -2) {
                return;
            }
            break;
        case 1: // player start or lane marker
            g.placeEntity((byte) number, kind, this, flag);
            break;
        case 2: // level exit
            // Kind 1 leaves backward, into the previous level from its right.
            g.forward = kind == 0;
            Game.enteredFromRight = kind != 0;
            if (number != 0) {
                g.finishOnLand = true;
            } else {
                g.enterLevel();
            }
            return;
        case 3: // units from template kind
            g.spawnAlongPath(this, kind, flag);
            // Index n > 0 shows the last unit's health as the boss bar with icon n - 1; the hits
            // on that unit (Game.bossUnit) move the bar.
            if (number != 0) {
                g.bossIcon = number - 1;
                g.bossHp = g.bossMaxHp = actor.maxHealth;
                g.bossUnit = (Unit) actor;
            }
            return;
        case 4: // story dialog
            g.dialogScript = getText(number);
            g.nextDialogPage();
            g.dialogActive = g.levelDone = true;
            // The dialog opens once the HUD has slid out.
            Game.hudVisible = false;
            g.dialogTrigger = (byte) triggerId;
            return;
        case 5: // hold or free the player
            // Kind 0 gives the player back the control (and the HUD) that the level start or a
            // dialog took.
            g.levelDone = kind != 0;
            Game.hudVisible = kind == 0;
            if (kind == 0) {
                g.waitingStart = g.choiceActive = false;
            }
            if (g.playerUnit != null) {
                g.playerUnit.controllable = kind == 0;
            }
            break;
        case 6: // message box
            g.messageText = getText(number);
            g.messageActive = g.messageWaiting = true;
            g.messageReady = g.messageDone = false;
            g.messageTrigger = triggerId;
            return;
        case 7: // choice
            // The last option activates objects[kind]; the one before it takes the level's branch.
            g.choiceText = getText(number);
            g.triggerIndex = kind;
            g.choiceIndex = 0;
            g.choiceActive = g.messageWaiting = g.messageReady = g.levelDone = true;
            return;
        case 8: // tutorial
            Game.tutorialActive = Game.firstHelpShown = true;
            Game.tutorialId = kind;
            Game.tutorialStep = 0;
            g.tutorialTrigger = triggerId;
            return;
        case 9: // shop
            g.menuTrigger = triggerId;
            g.toggleItemMenu();
            return;
        case 10: // camera pan
            // Index 0 pans to this object, any other number back to the player; kind is the speed.
            if (number == 0) {
                g.panCamera(this, null, (byte) triggerId, flag, kind);
            } else {
                g.panCamera(null, g.playerUnit, (byte) triggerId, flag, kind);
            }
            return;
        case 11: // camera and arena bounds
            if (minX < maxX) {
                g.setBoundsX(minX, maxX);
            } else {
                g.resetBounds();
            }
            if (minY < maxY) {
                g.setBottom(maxY);
            }
            // Kind 1 also sets the chained boss's claws on the player (Game.lockChain).
            if (kind != 0) {
                g.lockChain();
            }
            break;
        case 12: // item spot that drops after timer ms
            g.itemList.insert(this, null);
            break;
        case 13: // drops now
            g.spawnFromCodes(drops, worldX, worldY, flag, this);
            break;
        case 14: // level actor
            Game.attachActor(this, kind, (short) number);
            break;
        case 15: // mount
            Game.attachActor(this, kind, (short) number);
            g.playerUnit.mount = actor;
            g.playerUnit.mount();
            break;
        case 16: // checkpoint
            Actor.checkpoint = this;
            break;
        case 17: { // the player walks to this point
            Unit player = g.playerUnit;
            player.destX = worldX;
            player.destY = worldY;
            player.controlSlot = (byte) triggerId;
            player.controlled = true;
            return;
        }
        case 18: // trigger: queues its objects
            for (int i = 0; i < drops.length; i++) {
                g.clearPending(drops[i]);
            }
            break;
        default:
            break;
        }
        g.removeSlot(triggerId);
    }

    /**
     * Reads /lang.dat: a short count, then that many UTF strings; a text's id is its position. A
     * missing or broken file leaves no texts, and getText then gives "".
     */
    public static void loadBundle(String path) {
        try {
            DataInputStream in = new DataInputStream(Entity.class.getResourceAsStream(path));
            String[] table = new String[in.readShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readUTF();
            }
            in.close();
            texts = table;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    public static String replaceAll(String s, String token, String with) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        while ((at = s.indexOf(token, from)) != -1) {
            out.append(s.substring(from, at)).append(with);
            from = at + token.length();
        }
        return out.append(s.substring(from)).toString();
    }

    /**
     * A short count, then that many bytes. A count of 0 or less gives null.
     */
    public static byte[] readBytes(DataInputStream in) throws IOException {
        short length = in.readShort();
        if (length <= 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /**
     * A level header may name two regions; nothing in the game depends on them.
     */
    public static void setRegion(byte id) {
    }
}
