package dev.mc3.server;

/** Column residency: which chunk tickets keep a column loaded for its resident cubes. */
public final class CubeColumnResidency {
    /** The weakest ticket level that still holds a column at FULL status (vanilla's FULL chunk level). */
    public static final int RESIDENCY_TICKET_LEVEL = 33;

    /**
     * There are no instances; the class only holds the residency constant.
     */
    private CubeColumnResidency() {
    }
}
