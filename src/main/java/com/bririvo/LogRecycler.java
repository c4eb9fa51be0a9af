/*
 * Prunes old documents from Elasticsearch on a cron4j schedule. Each day it lists every index
 * whose name starts with "fc-" and runs bulkDelete on each one. bulkDelete scrolls through the
 * documents older than a cutoff and feeds one delete request per hit into a new ELClient bulk
 * processor, then waits for that processor to close. The cutoff is 35 days back when keepDays is
 * true and two hours back otherwise. The date field depends on the index prefix, and for
 * log4j-index indices so do the document types.
 */
package com.bririvo;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.hppc.ObjectLookupContainer;
import org.elasticsearch.common.hppc.cursors.ObjectCursor;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.SearchHit;

public class LogRecycler {

  public static void main(String[] args) {
    System.out.print("start....");
    Scheduler schedule = new Scheduler();

    // "5 3 * * *" fires at 03:05 every day. main returns right after start, while the scheduler's
    // own thread runs the task.
    schedule.schedule("5 3 * * *", new Runnable() {
        @Override
        public void run() {
          long start = System.currentTimeMillis();
          System.out.println("Start FC long term");
          List<String> indices = getAllIndex("fc-");
          for (String index: indices)
            bulkDelete(index, true);
          System.out.println("Elapse FC long term " + (System.currentTimeMillis() - start)/1000);
        }
      });
    schedule.start();
  }

  /**
   * Reads every index name from the cluster state metadata and keeps those that begin with filter,
   * compared case-sensitively.
   */
  public static List<String> getAllIndex(String filter) {
    List<String> indices = new ArrayList<>();
    Client client = ELClient.instance().client();
    ObjectLookupContainer<String> keys = client.admin().cluster().prepareState().execute().actionGet()
      .getState().getMetaData().indices().keys();
    Iterator<ObjectCursor<String>> it = keys.iterator();
    while (it.hasNext()) {
      ObjectCursor<String> v = it.next();
      if (v.value.startsWith(filter)) {
        indices.add(v.value);
      }
    }
    return indices;
  }

  public static void bulkDelete(String index, Boolean keepDays) {
    Client client = ELClient.instance().client();
    // Indices starting with fc- are filtered on "start", all others on "timestamp".
    String dateField = index.startsWith("fc-")?"start":"timestamp";
    Calendar cal = Calendar.getInstance();

    // With keepDays, a run at noon on the 40th day deletes documents dated before noon on the 5th
    // day.
    if (keepDays)
      cal.add(Calendar.DATE, -35);
    else
      cal.add(Calendar.HOUR, -2);

    Date since = cal.getTime();

    FilterBuilder fb = FilterBuilders.rangeFilter(dateField).lt(since);

    // A SCAN search returns no hits in its first response, only a scroll id. That is why the loop
    // below fetches the next page before it checks for an empty one. The size of 500 applies per
    // shard.
    SearchRequestBuilder srb = client.prepareSearch(index)
      .setSearchType(SearchType.SCAN)
      .setScroll(new TimeValue(60000))
      .setPostFilter(fb)
      .setSize(500);

    // For log4j-index indices, the 35-day pass removes ERROR documents and the two-hour pass
    // removes INFO and WARN; other indices are searched across all types.
    if (index.startsWith("log4j-index")) {
      if (keepDays)
        srb.setTypes("ERROR");
      else
        srb.setTypes("INFO", "WARN");
    }
    SearchResponse scrollResp = srb.execute().actionGet();

    BulkProcessor bulkProcessor = ELClient.instance().getBulkProcessor();
    long cnt = 0;
    // Each page's hits are queued before the next page is fetched, and the loop stops at the first
    // empty page. Later pages keep the scroll alive for 600000 ms instead of 60000.
    while (true) {
      for (SearchHit hit: scrollResp.getHits().getHits()) {
        cnt ++;
        bulkProcessor.add(new DeleteRequest(hit.getIndex(), hit.getType(), hit.getId()));
      }

      scrollResp = client.prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(600000)).execute().actionGet();
      if (scrollResp.getHits().getHits().length == 0) {
        break;
      }
    }
    try {
      // awaitClose flushes the queued deletes and waits up to 10 seconds. cnt counts queued
      // deletes, not confirmed ones.
      bulkProcessor.awaitClose(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    System.out.println("Total Deleted documents (" + index + ") :" + cnt);
  }

}
