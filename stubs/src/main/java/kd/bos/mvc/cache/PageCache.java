// Stand-in for the host platform's PageCache: the page cache of one page id, here a map.
package kd.bos.mvc.cache;

public class PageCache extends host.PageCache {

    public PageCache(String pageId) {
    }
}
