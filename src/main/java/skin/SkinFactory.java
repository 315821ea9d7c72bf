package skin;

/**
 * Gives the vote button its icons per contest skin type.
 */
public interface SkinFactory {

    /**
     * The style of the skin type, or null to keep the default vote button.
     */
    Style getStyle(String skinType);

    interface Style {

        int getIconRes();

        int getStarIconRes();
    }
}
