package unnamed;

/**
 * One enemy of a battle: the enemy's definition, its reward table and its weight in the random
 * encounter list of the current map.
 */
public class Encounter {
    public MonsterRecord monster;
    public MapDef rewards;
    /** Percent weight for GameCanvas.pickEncounter; -1 for scripted battles. */
    public int weight;
    public int modifier;

    /** The reward table is the drop.tbd record named by the enemy's dropTableId. */
    public Encounter(int enemyId, int weight, int modifier) {
        monster = GameCanvas.findEnemyDef(enemyId);
        rewards = GameCanvas.findDropDef(monster.dropTableId);
        this.weight = weight;
        this.modifier = modifier;
    }

    /** Battle modifier set by a scripted battle for every enemy. */
    public void setModifier(int modifier) {
        this.modifier = modifier;
    }
}
