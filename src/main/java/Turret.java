/**
* Turret Class used in Game
*
*/

public final class Turret extends Item {

	public int range; 
	public Sprite sprite;
    public boolean active;
    public int cooldown;
    public int level;
    public int damage;
    
	/**
	 * level must be set before configure, since damage and range are computed from it there; this
	 * class's configure replaces Item's, so Item's costs and gains are not applied.
	 */
	public Turret(byte type, int level) {
        this.level = 1;
        this.range = 150;
        this.cooldown = 0;
    	this.type = type;
        this.level = level;
        configure(this.type);
       
        lines = TextResource.wrapText(name +"|" + description, 152 ,GameCanvas.font, '|');
        this.active = false;
	}
	
	/**
	 * Capped at 4, and reaching the cap skips the cooldown reset, so going from 3 to 4 keeps the
	 * current cooldown. Damage grows with the square of level: at level 3, type 0 gets 10*3*3 = 90
	 * and type 1 gets 135; types 2 and 3 keep their damage.
	 */
	public final void levelUp() {
		level++;
		
		if (level >= 4) {
			level = 4;
		} else {
			this.cooldown = 0;
		}
		
		switch (this.type) {
		case 0: {
			this.damage = 10 * this.level * this.level;
			break;
		}
		case 1: {
			this.damage = 15 * this.level * this.level;
			
			break;
		}
		};
		
		switch (level) {
		case 1: {this.range = 150; break;}
		case 2: {this.range = 250; break;}
		case 3: {this.range = 300; break;}
		case 4: {this.range = 350; break;}
		}
	}
	
    public final void configure(int i)
    {
        switch (i)
        {
	
        case 0: // '\0'
            name = Entity.getText(229);
            description = Entity.getText(233);
            sprite = Sprite.sprites[63][0];
            this.damage = 10 * level * level;
            break;
				
        case 1: // '\001'
            name = Entity.getText(230);
            description = Entity.getText(234);
            sprite = Sprite.sprites[63][1];
            this.damage = 15 * level * level;
            
            break;

        case 2: // '\002'
            name = Entity.getText(231);
            description = Entity.getText(235);
            sprite = Sprite.sprites[63][2];
            
            break;
            
        case 3: // '\003'
        	// The load call comes before the sprite entry for bonusTurretId is read.
        	Sprite.load(Sprite.bonusTurretId);
            name = Entity.getText(232);
            description = Entity.getText(236);
            sprite = Sprite.sprites[Sprite.bonusTurretId][0];
            break;
        
        }	
        
		// Levels outside 1 to 4 match no case and keep the range already set, 150 from the
		// constructor.
		switch (this.level) {
		case 1: {this.range = 150; break;}
		case 2: {this.range = 250; break;}
		case 3: {this.range = 300; break;}
		case 4: {this.range = 350; break;}
		}
    }
}
