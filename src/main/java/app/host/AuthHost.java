package app.host;

/**
 * The screen a sign-in provider authenticates for (AuthProvider.authenticate).
 */
public interface AuthHost {
}
