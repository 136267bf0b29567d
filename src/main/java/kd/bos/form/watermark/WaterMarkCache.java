/*
 * Resolves the watermark a form should show by looking in three places in turn: a local memory
 * cache per tenant and account, a distributed cache holding JSON, and the bos_watermark table. In
 * the table, the most specific configuration wins, from form to app to cloud to root, and an
 * invisible root watermark is the fallback. A non-blank license type overrides all of this with a
 * fixed text watermark. Each distributed cache path is also recorded in a reference set for the
 * tenant and account, so deleteCache can invalidate entries by prefix when an app, cloud or root
 * configuration changes. After lookup, setWaterMarkText fills in per-user text, or delegates to a
 * configured plugin class.
 */
package kd.bos.form.watermark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.plugin.IWaterMarkPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.session.SystemPropertyUtils;

public class WaterMarkCache{

    private static final Log log = LogFactory.getLog(WaterMarkCache.class);

    private static final String CACHE_KEY = "waterMark";

    private static final String CACHE_REF_KEY = "waterMarkRef";

    /**
     * The indexes line up with the objectIds array in loadFromDb: 0 is root with "rootNode", 1 is
     * cloud, 2 is app and 3 is object, the form.
     */
    private static final String[] LEVELS = { "root", "cloud", "app", "object" };
    
    /**
     * Values of a watermark's type. TYPE_PLUGIN, declared below with the text types, also belongs
     * to this set.
     */
    public static final String TYPE_INVISIBLE = "0";
    public static final String TYPE_TEXT = "1";
    public static final String TYPE_PICTURE = "2";
    public static final String TYPE_UPPIC_DOWNTEXT = "3";
    public static final String TYPE_LEFTPIC_RIGHTTEXT = "4";
    /**
     * Values of a watermark's textType. With TEXTTYPE_CUSTOM, or any other value, setWaterMarkText
     * leaves the stored text unchanged.
     */
    public static final String TEXTTYPE_CUSTOM = "1";
    public static final String TEXTTYPE_USERNAME = "2";
    public static final String TEXTTYPE_USERNAME_PHONE = "3";
    public static final String TEXTTYPE_USERNAME_JOBNUMBER = "4";
    public static final String TYPE_PLUGIN = "5";

    /**
     * Stored and cached when no table row matches. Because its type is invisible, loadFromCache
     * returns null instead of this shared instance, so callers never receive or modify it.
     */
    private final static WaterMark INVISIBLE_ROOT_WATER_MARK = new WaterMark();
    static {
        INVISIBLE_ROOT_WATER_MARK.setText("");
        INVISIBLE_ROOT_WATER_MARK.setPicture("");
        INVISIBLE_ROOT_WATER_MARK.setTextType("");
        INVISIBLE_ROOT_WATER_MARK.setType(TYPE_INVISIBLE);
        INVISIBLE_ROOT_WATER_MARK.setLevel("root");
        INVISIBLE_ROOT_WATER_MARK.setObjectId("rootNode");
        INVISIBLE_ROOT_WATER_MARK.setFontSize("12px");
        INVISIBLE_ROOT_WATER_MARK.setColor("#333");
        INVISIBLE_ROOT_WATER_MARK.setGlobalAlpha(10);
    }

    /**
     * For tenant "t" and account "x", this gives "t_x_". Adding CACHE_KEY gives the distributed
     * cache type "t_x_waterMark", and adding CACHE_REF_KEY gives the reference set key.
     */
    private static final String TENANT_ACCOUNT_PREFIX_FORMAT = "%s_%s_";

    private static final String OBJECTID = "objectid";

    /**
     * Holds the serialized watermarks and the reference sets.
     */
    private static DistributeSessionlessCache statelessCache;

    /**
     * Holds user info JSON for getCurrentUserInfo, kept apart from the watermark entries.
     */
    private static DistributeSessionlessCache userServiceCache;

    static {
        statelessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
                new DistributeCacheHAPolicy(true, true));
        userServiceCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("userservice",
                new DistributeCacheHAPolicy(true, true));
    }

    /**
     * Invalidates every cached watermark affected by a change at the given level. At object level,
     * one form's entry is removed from both caches. At app, cloud and root levels, a key prefix is
     * passed to deleteCacheByPrefix. A level other than these four does nothing.
     */
    public static void deleteCache(String tenantId, String accountId, String level, String objectId) {
        log.debug(String.format("begin delete cache, tenantId:[%s],accountId:[%s],level:[%s],objectId:[%s]", tenantId,
                accountId, level, objectId));
        if (StringUtils.isBlank(level) || StringUtils.isBlank(objectId)) {
            return;
        }
        if ("object".equalsIgnoreCase(level)) {
            // The cloud and app ids are worked out here exactly as loadFromCache does, so the
            // distributed key built below matches the one that was written.
            LocalMemoryCache localCache = getLocalCache(tenantId, accountId);
            String statelessCacheType = String.format(TENANT_ACCOUNT_PREFIX_FORMAT, tenantId, accountId) + CACHE_KEY;
            FormConfig fc = FormMetadataCache.getFormConfig(objectId);
            BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
            String appPkId;
            if (StringUtils.isBlank(fc.getBizAppNumber())) {
                appPkId = bizAppService.getAppIdByFormNum(objectId);
            } else {
                appPkId = bizAppService.getAppIdByAppNumber(fc.getBizAppNumber());
            }
            // Stays null when no app is found, as in loadFromCache.
            String cloudPkId = null;
            if (StringUtils.isNotBlank(appPkId)) {
                AppInfo info = EntityMetadataCache.getAppInfo(appPkId);
                cloudPkId = info.getCloudId();
            }
            // Same format as loadFromRedisCache. A null cloud id becomes the text "null" on both
            // sides, so the two keys still match.
            String cachePath = CACHE_KEY + "_" + cloudPkId + "_" + appPkId + "_" + objectId;
            statelessCache.remove(statelessCacheType, cachePath);
            log.debug(String.format("finish delete object redis cache, statelessCacheType:[%s],cachePath:[%s]",
                    statelessCacheType, cachePath));

            // The local key uses tenant and account instead of cloud and app, the same as the key
            // in loadFromCache.
            String localCachePath = CACHE_KEY + "_" + tenantId + "_" + accountId + "_" + objectId;
            localCache.remove(localCachePath);
            log.debug( String.format("finish delete object local cache, cachePath:[%s]", localCachePath) );
        } else if ("app".equalsIgnoreCase(level)) {
            AppInfo info = EntityMetadataCache.getAppInfo(objectId);
            String cloudPkId = info.getCloudId();
            // For cloud "c1" and app "a1", this gives "waterMark_c1_a1_", which matches every form
            // cached under that app.
            String prefix = cloudPkId + "_" + objectId + "_";
            deleteCacheByPrefix(tenantId, accountId, CACHE_KEY + "_" + prefix);
        } else if ("cloud".equalsIgnoreCase(level)) {
            String prefix = objectId + "_";
            deleteCacheByPrefix(tenantId, accountId, CACHE_KEY + "_" + prefix);
        } else if ("root".equalsIgnoreCase(level)) {
            // An empty prefix makes the filter match every recorded path.
            deleteCacheByPrefix(tenantId, accountId, "");
        }
    }

    /**
     * Reads the reference set of distributed paths written for this tenant and account. It selects
     * the paths starting with the prefix, removes them from the distributed cache and from the
     * set, and removes the matching local keys.
     */
    private static void deleteCacheByPrefix(String tenantId, String accountId, String prefix) {
        String cacheRefKey = String.format(TENANT_ACCOUNT_PREFIX_FORMAT, tenantId, accountId) + CACHE_REF_KEY;
        String statelessCacheType = String.format(TENANT_ACCOUNT_PREFIX_FORMAT, tenantId, accountId) + CACHE_KEY;

        String[] cachedPaths = statelessCache.getSetValues(cacheRefKey);

        LocalMemoryCache localCache = getLocalCache(tenantId, accountId);

        // Without recorded paths there is no way to know which keys exist. The whole distributed
        // cache type and the whole local region are cleared instead.
        if (null == cachedPaths || cachedPaths.length == 0) {
            statelessCache.removeType(statelessCacheType);
            localCache.clear();
            log.debug(String.format("clear local cache in case of local data clear failed, statelessCacheType:[%s]", statelessCacheType));
            return;
        }
        log.debug(String.format("cachedAppIds:[%s]", StringUtils.join(cachedPaths, ",")));
        Set<String> pathsToDelete = Arrays.stream(cachedPaths)
                .filter(s -> StringUtils.isBlank(prefix) || StringUtils.startsWith(s, prefix)).collect(Collectors.toSet());
        if (pathsToDelete.isEmpty()) {
            log.debug( "there is no ids need to remove.");
            return;
        }
        String[] deleteKeysArr = pathsToDelete.toArray(new String[pathsToDelete.size()]);
        String[] deleteLocalCacheKeysArr = new String[deleteKeysArr.length];
        for( int i = 0; i < deleteKeysArr.length; i++ ){
            String deleteKey = deleteKeysArr[i];
            // Distributed keys have the form "waterMark_cloud_app_form". The first three parts are
            // replaced with "waterMark_tenant_account". For example, "waterMark_c1_a1_f1" with
            // tenant "t" and account "x" becomes "waterMark_t_x_f1", which is the local key that
            // loadFromCache uses. A key with fewer than three parts is used unchanged.
            String[] deleteKeySplit = deleteKey.split("_");
            if( deleteKeySplit.length < 3 ){
                deleteLocalCacheKeysArr[i] = deleteKey;
                continue;
            }
            String beReplaceStr = deleteKeySplit[0] + "_" + deleteKeySplit[1] + "_" + deleteKeySplit[2];
            deleteLocalCacheKeysArr[i] = CACHE_KEY + "_" + tenantId + "_" + accountId + deleteKey.substring(beReplaceStr.length());
        }

        // Removing the entries and their set members together keeps the reference set in step with
        // what is stored.
        statelessCache.remove(statelessCacheType, deleteKeysArr);
        statelessCache.removeSetValues(cacheRefKey, deleteKeysArr);
        log.debug(String.format("finish delete redis cache...statelessCacheType:[%s],deleteKeysArr:[%s]", statelessCacheType, StringUtils.join(deleteKeysArr,",")));

        if (pathsToDelete.size() > 1000) {
            // 待删除的键超过一定数量时，直接清空整个本地缓存
            localCache.clear();
            log.debug( "finish clear all local caches...");
        } else {
            localCache.remove(deleteLocalCacheKeysArr);
            log.debug(String.format("finish clear local caches...deleteKeysArr:[%s]", StringUtils.join(deleteLocalCacheKeysArr,",")));
        }
    }

    /**
     * The local region is named "tenant_account", so each tenant and account pair has its own
     * cache, with the configured timeout of 43200 and a maximum size of 10000.
     */
    private static LocalMemoryCache getLocalCache(String tenantId, String accountId) {
        CacheConfigInfo cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(43200);
        cacheConfig.setMaxMemSize(10000);
        String region = String.format("%s_%s", tenantId, accountId);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, CACHE_KEY, cacheConfig);
    }

    /**
     * Returns null for a blank form id, for an invisible watermark, or when the form configuration
     * cannot be read. Otherwise it returns a copy with per-user text filled in. Only the local
     * cache and the distributed cache hold the raw configured watermark; user text is never
     * cached.
     */
    public static WaterMark loadFromCache(String formPkId) {
        if (StringUtils.isBlank(formPkId)) {
            return null;
        }
        //只要存在授权类型，就直接返回临时授权水印
        WaterMark tempLicenseWaterMark = tryGetTempLicenseWaterMark();
        if (tempLicenseWaterMark != null) {
            return tempLicenseWaterMark;
        }
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        LocalMemoryCache localCache = getLocalCache(tenantId, accountId);
        String cachePath = CACHE_KEY + "_" + tenantId + "_" + accountId + "_" + formPkId;
        WaterMark waterMark = (WaterMark) localCache.get(cachePath);
        if (null != waterMark) {
            // The copy matters because setWaterMarkText writes the current user's name into the
            // object. Without it, the cached instance, which all users of the tenant share, would
            // carry one user's text to the next.
            waterMark = waterMark.isVisible() ? waterMark.cloneObj() : null;
            return setWaterMarkText(waterMark);
        }

        FormConfig fc = null;
        try {
            // The failure is logged and nothing is cached, so the next call tries again.
            fc = FormMetadataCache.getFormConfig(formPkId);
        } catch (Exception e) {
            log.warn("FormMetadataCache#getFormConfig is error, formPkId: " + formPkId, e);
            return null;
        }
        BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
        String appPkId;
        // Without a business app number on the form configuration, the app is looked up by the
        // form id itself.
        if (StringUtils.isBlank(fc.getBizAppNumber())) {
            appPkId = bizAppService.getAppIdByFormNum(formPkId);
        } else {
            appPkId = bizAppService.getAppIdByAppNumber(fc.getBizAppNumber());
        }
        String cloudPkId = null;
        if (StringUtils.isNotBlank(appPkId)) {
            AppInfo info = EntityMetadataCache.getAppInfo(appPkId);
            cloudPkId = info.getCloudId();
        }

        waterMark = loadFromRedisCache(tenantId, accountId, cloudPkId, appPkId, formPkId);
        // Invisible results, including the root fallback, are cached locally too, so a form with
        // no configuration does not reach the distributed cache on later calls.
        localCache.put(cachePath, waterMark);

        waterMark = waterMark.isVisible() ? waterMark.cloneObj() : null;
        return setWaterMarkText(waterMark);
    }

    /**
     * Any non-blank license type produces a text watermark: the license type on one line, then the
     * user name with the last four phone characters. Preview marking is on. Download marking is on
     * only when testDownloadWatermark agrees.
     */
    private static WaterMark tryGetTempLicenseWaterMark() {
        String licenseType = LicenseServiceHelper.getLicenseType();
        if (StringUtils.isNotBlank(licenseType)) {
            WaterMark tempLicenseWaterMark = new WaterMark();
            tempLicenseWaterMark.setType(TYPE_TEXT);
            tempLicenseWaterMark.setText(licenseType + "\n" +getUserInfoText("phone"));
            tempLicenseWaterMark.setColor("#212121");
            tempLicenseWaterMark.setGlobalAlpha(10);
            tempLicenseWaterMark.setFontSize("18px");
            tempLicenseWaterMark.setAddPreviewWatermark(true);
            tempLicenseWaterMark.setAddDownloadWatermark(false);
            if(testDownloadWatermark()) {
                tempLicenseWaterMark.setAddDownloadWatermark(true);
            }
            return tempLicenseWaterMark;
        }
        return null;
    }

    private static boolean testDownloadWatermark(){
        Map<String, Object> publicParameterConfig = ServiceSvcFactory.getService(IParameterReaderService.class).loadPublicParameterFromCache("bos_publicparametertpl");
        // A missing value becomes the text "null" through String.valueOf, which does not match, so
        // the result is false.
        String forbidfiletype = String.valueOf(publicParameterConfig.get("forbidfiletype"));
        // downloadWatermarkForTest表示测试一下下载水印的功能
        if("downloadWatermarkForTest".equals(forbidfiletype)){
            return true;
        }
        return false;
    }

    /**
     * On a distributed cache miss, it reads the table and falls back to the invisible root
     * watermark. It writes the result as JSON and adds the path to the reference set, which is the
     * only place deleteCacheByPrefix learns of it. The absence of any configuration is therefore
     * cached as well, until it is deleted.
     */
    private static WaterMark loadFromRedisCache(String tenantId, String accountId, String cloudPkId, String appPkId, String formPkId) {
        String cacheType = String.format(TENANT_ACCOUNT_PREFIX_FORMAT, tenantId, accountId) + CACHE_KEY;
        String cachePath = CACHE_KEY + "_" + cloudPkId + "_" + appPkId + "_" + formPkId;
        String cachedWaterMark = (String) statelessCache.get(cacheType, cachePath);
        log.debug(String.format("begin loadFromRedisCache waterMark..., cacheType:[%s], cachePath:[%s]", cacheType, cachePath));
        if (StringUtils.isNotBlank(cachedWaterMark)) {
            WaterMark waterMark = SerializationUtils.fromJsonString(cachedWaterMark, WaterMark.class);
            log.debug(String.format("load waterMark from redis cache, the value is:[%s]", SerializationUtils.toJsonString(waterMark)));
            return waterMark;
        }

        WaterMark waterMark = loadFromDb(cloudPkId, appPkId, formPkId);
        if (null != waterMark) {
            log.debug(String.format("load waterMark from db, the value is:[%s]", SerializationUtils.toJsonString(waterMark)));
        } else {
            log.debug(String.format("can not found any waterMark, return the default waterMark:[%s]", SerializationUtils.toJsonString(INVISIBLE_ROOT_WATER_MARK)));
        }
        waterMark = waterMark == null ? INVISIBLE_ROOT_WATER_MARK : waterMark;
        statelessCache.put(cacheType, cachePath, SerializationUtils.toJsonString(waterMark));
        String cacheRefKey = String.format(TENANT_ACCOUNT_PREFIX_FORMAT, tenantId, accountId) + CACHE_REF_KEY;
        statelessCache.addToSet(cacheRefKey, cachePath);
        return waterMark;
    }

    private static WaterMark loadFromDb(String cloudPkId, String appPkId, String formPkId) {
        // 水印查找顺序：表单-应用-云-rootNode 由个性化到通用查找
        String[] objectIds = { "rootNode", cloudPkId, appPkId, formPkId };
        // All four candidate ids go into a single query. A null cloud id or app id is included as
        // it is.
        QFilter[] filters = { new QFilter(OBJECTID, "in", objectIds) };
        DynamicObjectCollection list = ORM.create().query("bos_watermark", "id,texttype,text,picture,type,level,objectid,fontsize,color,globalalpha,plugin,addpreviewwatermark,adddownloadwatermark", filters);
        if (null == list || list.isEmpty()) {
            return null;
        }

        // The loop walks from the end of LEVELS back to the start, so object is tried first and
        // root last. For example, if rows exist for root and for the app, the app row is returned.
        for (int i = LEVELS.length - 1; i >= 0; i--) {
            WaterMark mark = findMark(LEVELS[i], objectIds[i], list);
            if (mark != null) {
                return mark;
            }
        }

        return null;
    }

    /**
     * A row matches only when both its level and its objectid are equal to the arguments. Rows
     * with a blank type are skipped. The first matching row in query order is used.
     */
    private static WaterMark findMark(String level, String objectId, DynamicObjectCollection list) {
        for (DynamicObject obj : list) {
            String type = obj.getString("type");
            String tObjectId = obj.getString(OBJECTID);
            String tLevel = obj.getString("level");
            log.debug("findMark type is " + type +" ,tObjectId is "+ tObjectId+ ",tLevel is " + tLevel + " ,level is " + level + ",objectId is " + objectId);
            if (StringUtils.isBlank(type)) {
                continue;
            }
            if (StringUtils.equals(level, tLevel) && StringUtils.equals(objectId, tObjectId)) {
                //插件水印
                if (TYPE_PLUGIN.equals(type)) {
                    String pluginJson = obj.getString("plugin");
                    WaterMark waterMark = getWaterMarkByOverPlugin(pluginJson);
                    // Keeping the plugin JSON on the result makes setWaterMarkText run the plugin
                    // again for each request, because getPlugin is then non-blank.
                    waterMark.setPlugin(pluginJson);
                    return waterMark;
                } else {
                    WaterMark waterMark = new WaterMark();
                    waterMark.setTextType(obj.getString("texttype"));
                    waterMark.setText(obj.getString("text"));
                    waterMark.setPicture(obj.getString("picture"));
                    waterMark.setType(type);
                    waterMark.setObjectId(obj.getString(OBJECTID));
                    waterMark.setLevel(obj.getString("level"));
                    waterMark.setFontSize(obj.getString("fontsize"));
                    waterMark.setColor(obj.getString("color"));
                    waterMark.setGlobalAlpha(obj.getInt("globalalpha"));
                    waterMark.setAddPreviewWatermark(obj.getBoolean("addpreviewwatermark"));
                    waterMark.setAddDownloadWatermark(obj.getBoolean("adddownloadwatermark"));
                    return waterMark;
                }
            }
        }
        return null;
    }

    /**
     * The JSON is read as a list of maps. The "ClassName" of the last entry is instantiated and
     * given fresh event args, and whatever watermark it sets is returned. A blank JSON string, a
     * parse error, an empty list or a failure to create the class each give an empty WaterMark.
     */
    private static WaterMark getWaterMarkByOverPlugin(String pluginJson) {
        if (StringUtils.isBlank(pluginJson)) {
            return new WaterMark();
        }
        List<Map<String, String>> pluginList = new ArrayList<>(10);
        try {
            // On a parse error, pluginList stays the empty list created above, so the empty check
            // that follows returns the default.
            pluginList = (List<Map<String, String>>) SerializationUtils.fromJsonString(pluginJson, List.class);
        } catch (Exception e) {
            log.error(e);
        }
        if (CollectionUtils.isEmpty(pluginList)) {
            return new WaterMark();
        }
        // 只取最后一条插件配置进行计算
        IWaterMarkPlugin waterMarkPlugin = null;
        try {
            waterMarkPlugin = (IWaterMarkPlugin) TypesContainer
                    .createInstance(pluginList.get(pluginList.size() - 1).get("ClassName"));
        } catch (Exception ex) {
            log.error("FormShowParameter-setWaterMarkTextByOverPlugin-水印的全局插件格式不正确");
        }
        if (waterMarkPlugin == null) {
            return new WaterMark();
        }
        // 取出插件返回的水印
        LoadWaterMarkInfoEventArgs e = new LoadWaterMarkInfoEventArgs(new Object());
        waterMarkPlugin.setWaterMarkInfo(e);
        return e.getWaterMark();
    }

    /**
     * Invisible watermarks are returned untouched. Plugin watermarks are replaced by a fresh
     * plugin result. Otherwise, the text is overwritten according to textType: the user name
     * alone, the name with the last four phone characters, or the name with the user number. The
     * name falls back to the request context user name when the stored name is blank.
     */
    public static WaterMark setWaterMarkText(WaterMark waterMark) {
        if (waterMark != null) {
            if (TYPE_INVISIBLE.equals(waterMark.getType())) {
                return waterMark;
            }
            if (TYPE_PLUGIN.equals(waterMark.getType()) || StringUtils.isNotBlank(waterMark.getPlugin())) {
                return getWaterMarkByOverPlugin(waterMark.getPlugin());
            }
            Map<String, Object> userMap = getCurrentUserInfo();
            String userName = StringUtils.isBlank(((String) userMap.get("name"))) ? RequestContext.get().getUserName() : (String) userMap.get("name");
            if (TEXTTYPE_USERNAME.equals(waterMark.getTextType())) {
                waterMark.setText(userName);
            } else if (TEXTTYPE_USERNAME_PHONE.equals(waterMark.getTextType())) {
                waterMark.setText(getUserInfoText("phone"));
            } else if (TEXTTYPE_USERNAME_JOBNUMBER.equals(waterMark.getTextType())) {
                waterMark.setText(getUserInfoText("number"));
            }
        }
        return waterMark;
    }

    /**
     * Appends the requested field to the user name. For "phone", only the last four characters are
     * kept, and a phone of four characters or fewer gives the name alone. For example, name "Ann"
     * with phone "13800001234" gives "Ann1234". Any other field is appended whole.
     */
    private static String getUserInfoText(String secondPart){
        Map<String,Object> userMap = getCurrentUserInfo();
        String userName = StringUtils.isBlank(((String)userMap.get("name"))) ? RequestContext.get().getUserName() : (String)userMap.get("name");
        String secondPartText = (String)userMap.get(secondPart);
        if(StringUtils.equals("phone",secondPart)){
            if(StringUtils.isNotEmpty(secondPartText) && secondPartText.length()>4){
                secondPartText = secondPartText.substring(secondPartText.length()-4);
            }else{
                secondPartText = "";
            }
        }
        return userName + secondPartText;
    }

    /**
     * User info is cached under "watermark_userinfo" followed by the user id, for 3600. On a miss,
     * the user is read from bos_user. When no user is found, an empty map is returned and nothing
     * is cached, so the next call queries again. The do.watermark.log property decides whether the
     * user details are logged.
     */
    private static Map<String,Object> getCurrentUserInfo(){
        Boolean isDoLog = SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(),"do.watermark.log",Boolean.FALSE);
        Map<String,Object> userMap = new HashMap<>(16);
        String cacheName = "watermark_userinfo";
        long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject userDynamicObject = null;
        log.debug("getCurrentUserInfo cache key is " + cacheName + userId);
        if(userServiceCache.get(cacheName + userId) == null){
            log.debug("getCurrentUserInfo cache value is null ");
            userDynamicObject = ORM.create().queryOne("bos_user","id,name,phone,number",
                    new QFilter[]{new QFilter("id", "=", userId)});
            if(userDynamicObject != null){
                userMap.put("id", userDynamicObject.get("id"));
                userMap.put("phone", userDynamicObject.get("phone"));
                userMap.put("number", userDynamicObject.get("number"));
                userMap.put("name", userDynamicObject.getLocaleString("name").getLocaleValue());
                userServiceCache.put(cacheName + userId, SerializationUtils.toJsonString(userMap),3600);
                if(isDoLog){log.debug("getCurrentUserInfo userDynamicObject value is not null, cache put value is " + SerializationUtils.toJsonString(userMap));}
            }
        }else{
            userMap = SerializationUtils.fromJsonString((String)userServiceCache.get(cacheName + userId),Map.class);
            if(isDoLog){log.debug("getCurrentUserInfo cache value is not null " + SerializationUtils.toJsonString(userMap));}
        }
        return userMap;
    }
}
