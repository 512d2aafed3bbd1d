/*
 * Receives Adjust attribution updates and registers the adgroup, campaign, creative and network as
 * tracker super properties, passed as the JSON string built by AdjustProperties.
 */
package com.renratia.tracking;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.renratia.plugin.Tracker;

public class AdjustHandler implements OnAttributionChangedListener {

    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {

        Tracker.registerSuperProperties(new AdjustProperties.Builder()
            .adgroup(attribution.adgroup)
            .campaign(attribution.campaign)
            .creative(attribution.creative)
            .network(attribution.network)
            .build().toJSON()
        );
    }
}
