package app.scene;

public final class RoomTier {
    private static final int[] prices = new int[] {50,100,500,1000,2000};
    private static final int[] capsuleCosts = new int[] {0,0,1,3,5};
    private static final int[] unlockCosts = new int[] {10,30,50,70,100};

    private String name;
    private String description;
    private boolean enabled;
    private int price;
    private int capsules;
    private int unlockGold;

    /**
     * Ids share a tier in blocks of eight, and the tables hold five tiers, so valid ids are 0 to
     * 39. For example, id 17 gives tier 2: price 500, 1 capsule, 50 gold to unlock. Each id owns
     * three text slots, and the first two are read here.
     */
    public RoomTier(int id) {
        Resources.loadSkillTexts();
        name = Resources.skillTexts.getText(id * 3);
        description = Resources.skillTexts.getText(id * 3 + 1);
        enabled = false;
        int tier = id / 8;
        price = prices[tier];
        capsules = capsuleCosts[tier];
        unlockGold = unlockCosts[tier];
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() { return enabled; }

    public final int getUnlockGold() {
        return unlockGold;
    }

    public final int getCapsules() {
        return capsules;
    }

    public final int getPrice() {
        return price;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }
}
