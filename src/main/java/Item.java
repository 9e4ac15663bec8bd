/**
* Item class for use with Game
*   Holds name, description, cost and quantity of an item,
*   and applies the effects of consumable items when used.
*/
public class Item {
	/**
	 * Starts empty, so a type that configure doesn't match keeps an empty description.
	 */
	public String description = "";
	public int cost;
	/**
	 * Selects the configure case and the checks in purchase; stays -1 with the no-argument
	 * constructor, and purchase then treats it like a health item because -1 is below 3.
	 */
	public byte type = -1; // what type of item it is
	/**
	 * Units left; purchase refuses at zero or below and removes one per successful use.
	 */
	public int quantity = 1; // how many of this
	public String name;
	/**
	 * Despite the name, purchase adds this to the player's health; set by types 0 to 2 and 6 to 8.
	 */
	private int goldGain = 0; // this stuff just exists for healing, etc. items
	/**
	 * Added to the player's mana by purchase; set by types 3 to 8.
	 */
	private int energyGain = 0;
	/**
	 * Level count handed to gainLevels by purchase when above zero.
	 */
	private int special = 0;
	/**
	 * Set to values from 5 to 200 by types 12 to 23; purchase does not read it.
	 */
	public int rate = 0;

	/**
	 * Name and description wrapped to 152 pixels of GameCanvas.font, filled by the two-argument
	 * constructor.
	 */
	public String[] lines;

	/* Sets name, description, cost and effects for the given item type.
	 */

    public void configure(int i)
    {
        // Each case assigns only its own fields, so anything it leaves out (gains, special, rate)
        // keeps its earlier value, and calling configure again with another type can mix the two.
        // Groups: 0 to 2 heal, 3 to 5 restore mana, 6 to 8 do both, 9 has only a price, 10 grants
        // a level, 12 to 23 set a rate; 11 and unknown values set nothing and leave name null.
        switch (i)
        {
	
        case 0: // '\0'
            name = Entity.getText(134);
            description = Entity.getText(145);
            cost = 200;
            goldGain = 500;
            break;
				
        case 1: // '\001'
            name = Entity.getText(135);
            description = Entity.getText(146);
            cost = 1200;
            goldGain = 2000;
            break;

        case 2: // '\002'
            name = Entity.getText(136);
            description = Entity.getText(147);
            cost = 5000;
            goldGain = 5000;
            break;
            
        case 3: // '\003'
            name = Entity.getText(137);
            description = Entity.getText(148);
            cost = 200;
            energyGain = 500;
            break;
            
        case 4: // '\004'
            name = Entity.getText(138);
            description = Entity.getText(149);
            cost = 1200;
            energyGain = 1500;
            break;
            
        case 5: // '\005'
            name = Entity.getText(139);
            description = Entity.getText(150);
            cost = 5000;
            energyGain = 3000;
            break;
        
        case 6: // '\006'
            name = Entity.getText(140);
            description = Entity.getText(151);
            cost = 1000;
            goldGain = 800;
            energyGain = 500;
            break;
            
        case 7: // '\007'
            name = Entity.getText(141);
            description = Entity.getText(152);
            cost = 3000;
            goldGain = 2000;
            energyGain = 1500;
            break;
            
        case 8: // '\b'
            name = Entity.getText(142);
            description = Entity.getText(153);
            cost = 10000;
            goldGain = 5000;
            energyGain = 3000;
            break;
            
        case 9: // '\t'
            name = Entity.getText(143);
            description = Entity.getText(154);
            // Only a price is set; purchase rejects type 9 outright, so it is never consumed.
            cost = 40000;
            break;

        case 10: // '\n'
            name = Entity.getText(144);
            description = Entity.getText(155);
            cost = 20000;
            // Buying this raises the player one level per use, since purchase passes special to
            // gainLevels.
            special = 1;
            break;

        case 11: // '\013'
        // The default label sits mid-switch but still only catches values with no case; its break
        // keeps it from running into case 12.
        default:
            break;

        case 12: // '\f'
            name = Entity.getText(110);
            description = Entity.getText(122);
            cost = 1000;
            rate = 5;
            break;

        case 13: // '\r'
            name = Entity.getText(111);
            description = Entity.getText(123);
            cost = 5000;
            rate = 15;
            break;

        case 14: // '\016'
            name = Entity.getText(112);
            description = Entity.getText(124);
            cost = 30000;
            rate = 50;
            break;

        case 15: // '\017'
            name = Entity.getText(113);
            description = Entity.getText(125);
            cost = 2500;
            rate = 20;
            break;

        case 16: // '\020'
            name = Entity.getText(114);
            description = Entity.getText(126);
            cost = 10000;
            rate = 60;
            break;

        case 17: // '\021'
            name = Entity.getText(115);
            description = Entity.getText(127);
            cost = 60000;
            rate = 150;
            break;

        case 18: // '\022'
            name = Entity.getText(116);
            description = Entity.getText(128);
            cost = 3500;
            rate = 10;
            break;

        case 19: // '\023'
            name = Entity.getText(117);
            description = Entity.getText(129);
            cost = 8000;
            rate = 40;
            break;

            
        case 20: // '\024'
            name = Entity.getText(118);
            description = Entity.getText(130);
            cost = 50000;
            rate = 100;
            break;

        case 21: // '\025'
            name = Entity.getText(119);
            description = Entity.getText(131);
            cost = 6500;
            rate = 20;
            break;

        case 22: // '\026'
            name = Entity.getText(120);
            description = Entity.getText(132);
            cost = 40000;
            rate = 80;
            break;

        case 23: // '\027'
            name = Entity.getText(121);
            description = Entity.getText(133);
            cost = 200000;
            rate = 200;
            break;
        }
    }

	public Item() {
	}

	/**
	 * Both arguments are bytes, so the quantity cannot start above 127. configure must run first
	 * to fill name and description; the '|' joined between them is the wrap separator, so the
	 * description always begins on a new line.
	 */
	public Item(byte type, byte quantity) {
		this.type = type;
		this.quantity = quantity;
		configure(this.type);
        lines = TextResource.wrapText(name +"|" + description ,152  ,GameCanvas.font, '|');
	}

	/**
	 * No bound is applied; a negative i can take the count below zero, after which purchase
	 * refuses.
	 */
	public final void addQuantity(int i) {
		this.quantity += i;
	}

	/**
	 * @return true if successful; zero items return false
	 */
	public final boolean purchase() { 
       // If there are no items, a purchase is automatically a failure
       if (this.quantity <= 0) {return false;}
       if (type == 9) {return false;}           // type 9 cannot be used
             
       // Health items (types below 3) are refused at full health and mana items at full mana,
       // while mixed items are refused only when both are full, so a mixed item still works if
       // either stat has room.
       if (type < 3 )   //Health Food No
       {
           if (Game.activeScreen.playerUnit.health == Game.activeScreen.playerUnit.maxHealth) {return false;}
       }
       
       if (type < 6 && type > 2)            //Energy Food No
       {
           if ( Game.activeScreen.playerUnit.mana == Game.activeScreen.playerUnit.maxMana) {return false;}
       }
       
       if (type < 9 && type > 5)            // Mixed Food No
       {
           if ((Game.activeScreen.playerUnit.health == Game.activeScreen.playerUnit.maxHealth) && (Game.activeScreen.playerUnit.mana == Game.activeScreen.playerUnit.maxMana)) {return false;}
       }
       
       
       
       // Quantity drops before any effect is applied. Types 10 and above pass every check, so they
       // are consumed even when they give nothing.
       quantity--;  //If item then use.
       // Gains are added before clamping. Example: health 900 of 1000 with type 0 (gain 500)
       // reaches 1400, then the check below cuts it to 1000, so the excess is lost.
       Game.activeScreen.playerUnit.health += goldGain;
       Game.activeScreen.playerUnit.mana += energyGain;
		
       if (Game.activeScreen.playerUnit.health >= Game.activeScreen.playerUnit.maxHealth) {
           Game.activeScreen.playerUnit.health = Game.activeScreen.playerUnit.maxHealth;
       }
       
       
       if (Game.activeScreen.playerUnit.mana >= Game.activeScreen.playerUnit.maxMana) 
       {
           Game.activeScreen.playerUnit.mana = Game.activeScreen.playerUnit.maxMana;
       }
       
       // Only type 10 sets special, so only it reaches gainLevels.
       if (special > 0)  {
           Game.activeScreen.playerUnit.gainLevels(special);
       }
       
  
		// True means one unit was used, even for types whose gains are all zero.
		return true;
	}
}
