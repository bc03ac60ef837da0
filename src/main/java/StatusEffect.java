/**
 * Timed buff by kind (one of the six Game.statusEffects slots): maxHp is its duration, hp the
 * time left, spriteFrame its HUD icon; hp starts at maxHp.
 */
public final class StatusEffect {
    byte active = 0;
    byte kind;
    byte spriteFrame;
    short maxHp;
    short hp;

    public StatusEffect(byte kind) {
        this.kind = kind;
        switch(this.kind) {
            case 0: 
                // Durations count down through hp, which starts at this value.
                this.maxHp = 50;
                this.spriteFrame = 111;
                break;
            case 1: 
                this.maxHp = 225;
                this.spriteFrame = 112;
                break;
            case 2: 
                this.maxHp = 225;
                this.spriteFrame = 113;
                break;
            case 3: 
                this.maxHp = 450;
                this.spriteFrame = 114;
                break;
            case 4: 
                this.spriteFrame = 121;
                // Kind 4 also calls up the companion party as a side effect of construction.
                BattleAi.setup(Game.party, Game.hero);
                Game.partyVisible = true;
                this.maxHp = 150;
                break;
            case 5: 
                this.maxHp = 70;
                // Kind 5 reuses the icon of kind 2.
                this.spriteFrame = 113;
        }
        // An unlisted kind leaves maxHp at 0, so hp starts at 0.
        this.hp = this.maxHp;
        // Marked active only after hp is set, whatever the kind.
        this.active = 1;
    }
}
