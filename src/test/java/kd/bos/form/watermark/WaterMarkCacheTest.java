/*
 * JUnit tests of WaterMarkCache running against the in-memory database and caches. Each test
 * starts with emptied tables, a fresh tenant and a new current user, then inserts rows and checks
 * the resolved watermark, the user text filled into it, and what deleteCache removes from the
 * distributed and local caches. The private loadFromRedisCache is called through reflection, which
 * skips the licence step of loadFromCache. The caches are shared statics keyed by tenant, so the
 * fresh tenant in each test keeps it from seeing entries that earlier tests left behind.
 */
package kd.bos.form.watermark;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;

class WaterMarkCacheTest {

    /**
     * One counter supplies tenant suffixes, user ids and watermark row ids. It is never reset, so
     * no two values repeat within one JVM.
     */
    private static final AtomicLong IDS = new AtomicLong();

    /**
     * Plugin JSON that names a test plugin class; the tests expect the text it produces to end
     * with "watermark test txt".
     */
    private static final String PLUGIN = "[{\"ClassName\":\"kd.bos.form.testplugin.WaterMarkerCustomPluginTest\"}]";

    /**
     * This is the distributed cache of the empty region. The tests look up WaterMarkCache's
     * entries there, under type and set keys that start with the tenant.
     */
    private final DistributeSessionlessCache redis = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", null);

    private String tenant;

    @BeforeEach
    void setUp() throws SQLException {
        // Only the tables are cleared here, not the caches; the new tenant below is what keeps old
        // cache entries out of reach.
        for (String table : new String[] { "bos_watermark", "bos_user", "bos_formmeta", "bos_devportal_bizapp" }) {
            execute("DELETE FROM " + table);
        }
        // The tenant must be set before user(), because user() writes it into the request context.
        tenant = "t" + IDS.incrementAndGet();
        user("Alice", "13800005678");
    }

    private static void execute(String sql) throws SQLException {
        try (Statement statement = ORM.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }

    private static void insert(String table, Object... values) throws SQLException {
        // Three values, for example, give INSERT INTO t VALUES (?,?,?). Columns are filled in
        // table order, so the arguments must follow the schema's column order.
        String sql = "INSERT INTO " + table + " VALUES (" + String.join(",", Collections.nCopies(values.length, "?")) + ")";
        try (PreparedStatement statement = ORM.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    /** A new current user, so that no user info is cached for it yet. */
    private void user(String name, String phone) throws SQLException {
        // The id comes from the shared counter, so it differs from every earlier user, and no user
        // info is cached for it yet.
        long id = IDS.incrementAndGet();
        // Text type 4 reads this last column back; with the name it gives AliceE001.
        insert("bos_user", id, name, phone, "E001");
        // The account is "a". The context name "ctxName" is what setWaterMarkText falls back to
        // when the stored name is blank.
        RequestContext.set(tenant, "a", id, "ctxName");
    }

    private static void mark(String type, String level, String objectId, String text, String plugin) throws SQLException {
        // Every row gets the same font size 14px, colour #333, alpha 30, preview true and download
        // false; only type, level, target id, text and plugin vary between rows.
        insert("bos_watermark", IDS.incrementAndGet(), "1", text, "", type, level, objectId, "14px", "#333", 30, plugin,
                true, false);
    }

    /** What loadFromCache does behind the licence check once the app and cloud are known. */
    private WaterMark redis(String cloud, String app, String form) throws Exception {
        // The parameters are tenant, account, cloud, app and form, in the order invoked below. A
        // renamed or reordered signature fails here with NoSuchMethodException.
        Method method = WaterMarkCache.class.getDeclaredMethod("loadFromRedisCache", String.class, String.class,
                String.class, String.class, String.class);
        // Required before calling a method that getDeclaredMethod finds but which is not public.
        method.setAccessible(true);
        // The receiver is null because the method is static; an exception thrown inside it arrives
        // wrapped in InvocationTargetException.
        return (WaterMark) method.invoke(null, tenant, "a", cloud, app, form);
    }

    private LocalMemoryCache local() {
        CacheConfigInfo config = new CacheConfigInfo();
        config.setTimeout(43200);
        config.setMaxMemSize(10000);
        // This uses the same region and type as WaterMarkCache's local cache, so the factory
        // returns the shared instance; the config only matters when this call is the one that
        // creates it.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(tenant + "_a", "waterMark", config);
    }

    /**
     * Type "1" makes the mark visible; textType selects the text that setWaterMarkText fills in (1
     * keeps "custom").
     */
    private static WaterMark textMark(String textType, String plugin) {
        WaterMark mark = new WaterMark();
        mark.setType("1");
        mark.setTextType(textType);
        mark.setText("custom");
        mark.setPlugin(plugin);
        return mark;
    }

    @Test
    void loadFromCacheGivesTheTemporaryLicenceWaterMark() throws Exception {
        // A blank form id gives null.
        assertNull(WaterMarkCache.loadFromCache(" "));
        WaterMark mark = WaterMarkCache.loadFromCache("f1");
        // The text is the unlicensed line, a newline, then the name plus the last four phone
        // digits: Alice + 5678 from 13800005678.
        assertEquals("Unlicensed\nAlice5678", mark.getText());
        assertEquals(Arrays.asList("1", "#212121", 10, "18px", true, false), Arrays.asList(mark.getType(),
                mark.getColor(), mark.getGlobalAlpha(), mark.getFontSize(), mark.isAddPreviewWatermark(),
                mark.isAddDownloadWatermark()));

        // This property value turns the download watermark on. It is cleared in finally so that it
        // does not reach later tests.
        System.setProperty("bos_publicparametertpl.forbidfiletype", "downloadWatermarkForTest");
        try {
            assertTrue(WaterMarkCache.loadFromCache("f1").isAddDownloadWatermark());
        } finally {
            System.clearProperty("bos_publicparametertpl.forbidfiletype");
        }
    }

    @Test
    void userInfoIsReadOnceThenServedFromTheUserCache() throws Exception {
        WaterMarkCache.loadFromCache("f1");
        // The first call cached the user's info, so this renamed row is never read again and the
        // text keeps Alice.
        execute("UPDATE bos_user SET name = 'Bob'");
        assertEquals("Unlicensed\nAlice5678", WaterMarkCache.loadFromCache("f1").getText());
    }

    @Test
    void resolvesAConfiguredWaterMarkAndServesItFromTheCache() throws Exception {
        mark("1", "object", "f1", "form text", null);
        mark("1", "root", "rootNode", "root text", null);
        WaterMark mark = WaterMarkCache.setWaterMarkText(redis("c1", "p1", "f1").cloneObj());
        assertEquals("form text", mark.getText());
        // The resolved mark is stored under type tenant_a_waterMark with key
        // waterMark_cloud_app_form. That key is also added to the tenant_a_waterMarkRef set, which
        // deleteCache searches by prefix.
        assertNotNull(redis.get(tenant + "_a_waterMark", "waterMark_c1_p1_f1"));
        assertEquals(List.of("waterMark_c1_p1_f1"), Arrays.asList(redis.getSetValues(tenant + "_a_waterMarkRef")));

        execute("DELETE FROM bos_watermark");
        // With the rows gone, this lookup can only be answered from the cache, so the configured
        // values still come back.
        mark = redis("c1", "p1", "f1");
        assertEquals(Arrays.asList("form text", "14px", 30, true), Arrays.asList(mark.getText(), mark.getFontSize(),
                mark.getGlobalAlpha(), mark.isAddPreviewWatermark()));
    }

    @Test
    void theMostSpecificMatchingLevelWins() throws Exception {
        mark("", "object", "f2", "blank type", null);
        mark("1", "app", "f3", "level and id differ", null);
        mark("1", "object", "f1", "form", null);
        mark("1", "app", "p1", "app", null);
        mark("1", "cloud", "c1", "cloud", null);
        mark("1", "root", "rootNode", "root", null);
        // Worked cases: f1 matches its object row. f2's only object row has a blank type, so p1's
        // app row wins. For f3, p2 has no app row and the app-level row whose id is f3 does not
        // match by level, so cloud c1 wins. c2 has no row of its own, so root wins.
        assertEquals("form", redis("c1", "p1", "f1").getText());
        assertEquals("app", redis("c1", "p1", "f2").getText());
        assertEquals("cloud", redis("c1", "p2", "f3").getText());
        assertEquals("root", redis("c2", "p3", "f4").getText());
    }

    @Test
    void noRowGivesTheInvisibleRootMark() throws Exception {
        WaterMark mark = redis("c1", "p1", "f1");
        // With no row at all, a root-level mark of type "0" is built, and isVisible reports it as
        // hidden.
        assertEquals(Arrays.asList("0", "root"), Arrays.asList(mark.getType(), mark.getLevel()));
        assertFalse(mark.isVisible());
    }

    @Test
    void deleteCacheAtObjectLevelFindsTheFormsAppAndCloud() throws Exception {
        insert("bos_devportal_bizapp", "p1", "hr", "c1");
        insert("bos_devportal_bizapp", "p2", "", "c1");
        insert("bos_formmeta", "f1", "p1");
        insert("bos_formmeta", "f2", "p2");
        // f2's app has a blank number, so it is found by the form number.
        for (String[] appAndForm : new String[][] { { "p1", "f1" }, { "p2", "f2" } }) {
            // Both caches are filled, then the entry is deleted at object level by form number
            // alone. The distributed key needs the app and cloud, which come from the tables; the
            // local key uses only tenant, account and form.
            redis("c1", appAndForm[0], appAndForm[1]);
            local().put("waterMark_" + tenant + "_a_" + appAndForm[1], new WaterMark());
            WaterMarkCache.deleteCache(tenant, "a", "object", appAndForm[1]);
            assertNull(redis.get(tenant + "_a_waterMark", "waterMark_c1_" + appAndForm[0] + "_" + appAndForm[1]));
            assertNull(local().get("waterMark_" + tenant + "_a_" + appAndForm[1]));
        }
    }

    @Test
    void deleteCacheByAppCloudAndRootRemovesThePathsWithThatPrefix() throws Exception {
        String[][] paths = { { "c1", "p1", "f1" }, { "c1", "p2", "f2" }, { "c2", "p3", "f3" } };
        // p1's row gives cloud c1, which is needed to build the key prefix for the app-level
        // delete.
        insert("bos_devportal_bizapp", "p1", "hr", "c1");
        for (String[] path : paths) {
            redis(path[0], path[1], path[2]);
            local().put("waterMark_" + tenant + "_a_" + path[2], new WaterMark());
        }
        WaterMarkCache.deleteCache(tenant, "a", "app", "p1");
        // The app p1 delete clears only c1_p1; cloud c1 then clears c1_p2; root clears the rest.
        assertCached(false, true, true);
        WaterMarkCache.deleteCache(tenant, "a", "cloud", "c1");
        assertCached(false, false, true);
        WaterMarkCache.deleteCache(tenant, "a", "root", "rootNode");
        assertCached(false, false, false);
    }

    private void assertCached(boolean... cached) {
        List<String> refs = Arrays.asList(redis.getSetValues(tenant + "_a_waterMarkRef"));
        String[] paths = { "waterMark_c1_p1_f1", "waterMark_c1_p2_f2", "waterMark_c2_p3_f3" };
        for (int i = 0; i < paths.length; i++) {
            // Entry i is checked in three places: the distributed entry, membership in the ref
            // set, and the local entry of form f(i+1), which belongs to the path at the same
            // index.
            assertEquals(cached[i], redis.get(tenant + "_a_waterMark", paths[i]) != null, paths[i]);
            assertEquals(cached[i], refs.contains(paths[i]), paths[i]);
            assertEquals(cached[i], local().get("waterMark_" + tenant + "_a_f" + (i + 1)) != null, paths[i]);
        }
    }

    @Test
    void deleteCacheClearsWholeRegionsOrNothing() throws Exception {
        redis.put(tenant + "_a_waterMark", "waterMark_c1_p1_f1", "{}");
        local().put("waterMark_" + tenant + "_a_f1", new WaterMark());
        for (String[] ignored : new String[][] { { "", "c1" }, { "cloud", " " }, { "form", "f1" } }) {
            // A blank level, a blank id and the level "form" each leave both caches untouched.
            WaterMarkCache.deleteCache(tenant, "a", ignored[0], ignored[1]);
            assertNotNull(redis.get(tenant + "_a_waterMark", "waterMark_c1_p1_f1"));
            assertNotNull(local().get("waterMark_" + tenant + "_a_f1"));
        }
        // No reference set: the whole type and region go.
        WaterMarkCache.deleteCache(tenant, "a", "cloud", "c9");
        // Even cloud c9, which matches no key, empties both caches here.
        assertNull(redis.get(tenant + "_a_waterMark", "waterMark_c1_p1_f1"));
        assertNull(local().get("waterMark_" + tenant + "_a_f1"));

        // Past 1000 keys the whole local region goes.
        redis.addToSet(tenant + "_a_waterMarkRef",
                IntStream.range(0, 1001).mapToObj(i -> "waterMark_c1_p1_f" + i).toArray(String[]::new));
        local().put("waterMark_" + tenant + "_a_other", new WaterMark());
        WaterMarkCache.deleteCache(tenant, "a", "cloud", "c1");
        // The 1001 references exceed the limit, so the local entry of an unrelated form is cleared
        // as well.
        assertNull(local().get("waterMark_" + tenant + "_a_other"));
    }

    @Test
    void setWaterMarkTextFillsTheUserText() throws Exception {
        // By text type: 1 keeps the text as set, 2 gives the name, 3 the name plus the last four
        // phone digits, and 4 the name plus number E001.
        assertEquals("custom", WaterMarkCache.setWaterMarkText(textMark("1", null)).getText());
        assertEquals("Alice", WaterMarkCache.setWaterMarkText(textMark("2", null)).getText());
        assertEquals("Alice5678", WaterMarkCache.setWaterMarkText(textMark("3", null)).getText());
        assertEquals("AliceE001", WaterMarkCache.setWaterMarkText(textMark("4", null)).getText());
        assertNull(WaterMarkCache.setWaterMarkText(null));
        WaterMark invisible = textMark("2", PLUGIN);
        invisible.setType("0");
        // A hidden mark keeps its own text even with a plugin set; the plugin's text is not
        // applied.
        assertEquals("custom", WaterMarkCache.setWaterMarkText(invisible).getText());
        assertTrue(WaterMarkCache.setWaterMarkText(textMark("2", PLUGIN)).getText().endsWith("watermark test txt"));
    }

    @Test
    void shortPhoneAddsNothingAndABlankNameFallsBackToTheContext() throws Exception {
        user("Carol", "1234");
        // Phone 1234 adds no digits, whereas 13800001111 below adds 1111.
        assertEquals("Carol", WaterMarkCache.setWaterMarkText(textMark("3", null)).getText());
        user("", "13800001111");
        // A blank stored name falls back to the request context's name, ctxName.
        assertEquals("ctxName", WaterMarkCache.setWaterMarkText(textMark("2", null)).getText());
        assertEquals("ctxName1111", WaterMarkCache.setWaterMarkText(textMark("3", null)).getText());
    }

    @Test
    void pluginRowGivesThePluginsWaterMark() throws Exception {
        mark("5", "object", "f1", "", PLUGIN);
        WaterMark mark = redis("c1", "p1", "f1");
        assertEquals(PLUGIN, mark.getPlugin());
        // With the plugin row, the plugin's values replace the row's: the text becomes name, phone
        // digits and plugin text on separate lines, with 12px, alpha 50 and a picture.
        assertEquals("Alice\n5678\nwatermark test txt", mark.getText());
        assertEquals(Arrays.asList("12px", "1", 50, "/images/pc/other/orange.png", true), Arrays.asList(
                mark.getFontSize(), mark.getTextType(), mark.getGlobalAlpha(), mark.getPicture(),
                mark.isAddDownloadWatermark()));
        // Type and colour come back as one of several values, so the test checks only membership.
        assertTrue("01234".contains(mark.getType()));
        assertTrue(List.of("#333", "#D0010A", "#F09913", "#FDF31C", "#149117", "#1998F1").contains(mark.getColor()));
    }

    @Test
    void unusablePluginJsonOrNoCurrentUserGivesAnEmptyWaterMark() throws Exception {
        // An empty string, unparsable text, an empty array and an unknown class each leave the
        // text null for a type "5" mark.
        for (String json : new String[] { "", "not json", "[]", "[{\"ClassName\":\"no.such.Plugin\"}]" }) {
            WaterMark mark = textMark("1", json);
            mark.setType("5");
            assertNull(WaterMarkCache.setWaterMarkText(mark).getText(), json);
        }
        // User id 0 with a null name means there is no current user; even the working plugin then
        // gives null text.
        RequestContext.set(tenant, "a", 0, null);
        assertNull(WaterMarkCache.setWaterMarkText(textMark("1", PLUGIN)).getText());
    }
}
