package support;

/**
 * Asked for the next page of a paged list.
 */
public interface LoadMoreListener {

    /**
     * @param cursor the filter or cursor that the next page continues from
     */
    void onLoadMore(String cursor);
}
