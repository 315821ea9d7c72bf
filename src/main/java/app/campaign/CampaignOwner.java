/*
 * Holds one CampaignLinkFragment for the code-claim callback to reach.
 */
package app.campaign;

public final class CampaignOwner {
    public final CampaignLinkFragment campaignLink;

    public CampaignOwner(CampaignLinkFragment fragment) {
        this.campaignLink = fragment;
    }
}
