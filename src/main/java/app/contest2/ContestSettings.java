/*
 * Holds one contest's configuration. Name, code, label and contest type are fixed at construction,
 * while rank, backend name, participant limit, enabled flag, extras and two participant callbacks
 * can change. Values are only stored and returned, and nothing here validates or acts on them.
 */
package app.contest2;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;

import java.util.Map;

class ContestSettings {
    private final String name;
    private final String code;
    private final String label;
    /**
     * These defaults hold until the package-private setters change them: backend name "backend",
     * rank and max participants 0, and disabled.
     */
    private String backendName = "backend";
    private int rank = 0;
    private int maxParticipants = 0;
    private boolean enabled = false;
    /**
     * Raw Map, null until setExtras is called.
     */
    private Map extras;

    /**
     * Both callbacks stay null until set, so callers of the getters must handle null.
     */
    private ContestJsonCallback jsonCallback;
    private ContestIntCallback intCallback;

    private final BelsatroContestData.BelsatroContestType contestType;

    ContestSettings(String name, String code, String label) {
        this.name = name;
        this.code = code;
        this.label = label;
        // Every instance gets VOTE_ONLY, since the constructor takes no type.
        this.contestType = BelsatroContestData.BelsatroContestType.VOTE_ONLY;
    }

    String getCode() {
        return code;
    }

    public ContestJsonCallback getJsonCallback() {
        return jsonCallback;
    }

    int getRank() {
        return rank;
    }

    String getLabel() {
        return label;
    }

    String getBackendName() {
        return backendName;
    }

    int getMaxParticipants() {
        return maxParticipants;
    }

    public Map getExtras() {
        return extras;
    }

    public String getName() {
        return name;
    }

    public ContestIntCallback getIntCallback() {
        return intCallback;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setJsonCallback(ContestJsonCallback jsonCallback) {
        this.jsonCallback = jsonCallback;
    }

    void setRank(int rank) {
        this.rank = rank;
    }

    void setBackendName(String backendName) {
        this.backendName = backendName;
    }

    void setMaxParticipants(int maxParticipants) {
        this.maxParticipants = maxParticipants;
    }

    public void setExtras(Map extras) {
        this.extras = extras;
    }

    public void setIntCallback(ContestIntCallback intCallback) {
        this.intCallback = intCallback;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
