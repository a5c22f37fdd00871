package app.scene;

/**
 * Entry fee in gold for each room, indexed by room 0 to 3.
 */
public interface StageCosts {
    /**
     * Each room costs ten times the one before it.
     */
    int[] costs = {1, 10, 100, 1000};
}
