/*
 * Immutable value object for attribution fields, filled through its nested Builder and turned into
 * a JSON string with the keys Adgroup, Campaign, Creative and Network.
 */
package com.renratia.tracking;

import com.renratia.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustProperties {

    private final static String TAG = "AdjustProperties";

    private final String adgroup, campaign, creative, network, osName;

    private AdjustProperties(Builder b) {

        adgroup = b.adgroup;
        campaign = b.campaign;
        creative = b.creative;
        network = b.network;
        osName = b.osName;
    }

    /**
     * Returns null instead of throwing when building the JSON fails; the error is logged.
     */
    public String toJSON() {

        String json = null;

        try {
            // Android's JSONObject.put drops the key when the value is null, so a null attribution
            // field is left out of the output, while a field never set on the Builder appears as
            // an empty string.
            JSONObject jsonObject = new JSONObject()
                    .put("Adgroup", adgroup)
                    .put("Campaign", campaign)
                    .put("Creative", creative)
                    .put("Network", network);

            json = jsonObject.toString();
        } catch (JSONException e) {
            Logging.logError(TAG, "Exception while writing AdjustProperties to JSON", e);
        }

        return json;
    }

    public static class Builder {

        /**
         * Empty-string defaults; build() copies the current values into the new object, so later
         * Builder calls do not change it.
         */
        private String adgroup = "", campaign = "", creative = "", network = "", osName = "";

        public Builder adgroup(String adgroup) {

            this.adgroup = adgroup;
            return this;
        }

        public AdjustProperties build() {

            return new AdjustProperties(this);
        }

        public Builder campaign(String campaign) {

            this.campaign = campaign;
            return this;
        }

        public Builder creative(String creative) {

            this.creative = creative;
            return this;
        }

        public Builder network(String network) {

            this.network = network;
            return this;
        }

        public Builder osName(String osName) {

            this.osName = osName;
            return this;
        }
    }
}
