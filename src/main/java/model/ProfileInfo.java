package model;

/**
 * One embedded profile as getProfiles reports it to the page.
 */
public final class ProfileInfo {
    public String iccid;
    public String number;
    public int subscriptionId;
    public String displayName = "";
    public int mcc;
    public int mnc;
    /** 1 while the profile sits in a SIM slot (it is enabled), else 0. */
    public int inSlot;
}
