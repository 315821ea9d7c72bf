package function;

/**
 * Reads one count from a participant's votes (app.shop2.VoteCounter).
 *
 * @param <T> type of the votes read
 * @param <R> type of the count
 */
public interface VotesFunction<T, R> {

    R apply(T votes);
}
