package app.scene;

public final class RoomTier {
    private static final int[] prices = new int[] {50,100,500,1000,2000};
    private static final int[] bonuses = new int[] {0,0,1,3,5};
    private static final int[] rates = new int[] {10,30,50,70,100};

    private String name;
    private String description;
    private boolean enabled;
    private int price;
    private int bonus;
    private int rate;

    /**
     * Ids share a tier in blocks of eight, and the tables hold five tiers, so valid ids are 0 to
     * 39. For example, id 17 gives tier 2: price 500, bonus 1, rate 50. Each id owns three text
     * slots, and the first two are read here.
     */
    public RoomTier(int id) {
        Resources.loadLabelSprite();
        name = Resources.labelSprite.getText(id * 3);
        description = Resources.labelSprite.getText(id * 3 + 1);
        enabled = false;
        int level = id / 8;
        price = prices[level];
        bonus = bonuses[level];
        rate = rates[level];
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() { return enabled; }

    public final int getRate() {
        return rate;
    }

    public final int getBonus() {
        return bonus;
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
