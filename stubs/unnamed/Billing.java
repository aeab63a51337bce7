package unnamed;

/**
 * STAND-IN for the operator billing service, which is not part of this project. It is NOT a
 * payment implementation: it builds the order from the billing fields the game holds
 * (GameCanvas gameId, channelCode, deviceModel) and always answers "unpaid", so every paid
 * feature stays locked. Only test code may set {@link #paid} to answer "paid" instead; no key,
 * setting or start path of the game changes it. A real build replaces this folder (stubs/) with
 * the operator's billing code behind the same constructor and pay method.
 */
public class Billing {

    /** The answer of the stand-in: false (unpaid). Set only by tests. */
    static boolean paid;

    /** The last order sent, "gameId/channelCode/deviceModel/feature". */
    static String lastOrder;

    int gameId;
    String channelCode;
    String deviceModel;

    public Billing(int gameId, String channelCode, String deviceModel) {
        this.gameId = gameId;
        this.channelCode = channelCode;
        this.deviceModel = deviceModel;
    }

    /** Asks the operator to charge for feature; true once it is paid. */
    public boolean pay(String feature) {
        lastOrder = gameId + "/" + channelCode + "/" + deviceModel + "/" + feature;
        System.out.println("Billing (stand-in, unpaid unless a test says otherwise): " + lastOrder);
        return paid;
    }
}
