package com.adjust.sdk;

/** Stand-in for the Adjust SDK's attribution data (see Adjust). */
public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
