/*
 * Bundles the three builder factories for feeds, entries and filters; the no-argument constructor
 * wires the NewsItem, EntryImpl and FilterImpl factories. Each create method casts the factory's
 * result to whatever builder type the caller expects, without any check here, so a wrong target
 * type fails with ClassCastException where the result is assigned.
 */
package unnamed;

public final class ModelBuilders {
    private Feed.FeedBuilderFactory feedBuilderFactory;
    private Entry.EntryBuilderFactory entryBuilderFactory;
    private Filter.FilterBuilderFactory filterBuilderFactory;

    public ModelBuilders() {
        this(new NewsItem.NewsItemFactory(), new EntryImpl.EntryImplBuilderFactory(), new FilterImpl.FilterImplBuilderFactory());
    }

    public ModelBuilders(Feed.FeedBuilderFactory feedBuilderFactory, Entry.EntryBuilderFactory entryBuilderFactory, Filter.FilterBuilderFactory filterBuilderFactory) {
        this.feedBuilderFactory = feedBuilderFactory;
        this.entryBuilderFactory = entryBuilderFactory;
        this.filterBuilderFactory = filterBuilderFactory;
    }

    public Filter.FilterBuilderFactory getFilterBuilderFactory() {
        return filterBuilderFactory;
    }

    public <T extends Feed.FeedBuilder> T createFeedBuilder() {
        return (T) feedBuilderFactory.create();
    }

    public <T extends Entry.EntryBuilder> T createEntryBuilder() {
        return (T) entryBuilderFactory.create();
    }

    public <T extends Filter.FilterBuilder> T createFilterBuilder() {
        return (T) filterBuilderFactory.create();
    }

}
