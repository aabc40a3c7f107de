/*
 * Builds storage paths for attachment files from the request's tenant and account, the current
 * yyyyMM month and caller-supplied ids. Blank ids are replaced by default segments, and a blank
 * file name is rejected. dealMockUrl resolves a cached id to a real file path and marks the
 * matching bos_svc_attachment record usable. It then hands MD5 digest computation to a background
 * pool, so it returns the path before hashing finishes. generateFilter decides whether that record
 * is matched by path or by number.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import kd.bos.attachment.manage.AttachStatus;
import kd.bos.attachment.manage.AttachmentManageUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldSaveDto;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.codec.digest.DigestUtils;

@SdkInternal
public class AttachmentPersistenceUtil {

	/**
	 * dealMockUrl reads this distributed cache to map a temporary id to its real file path.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	private static Log log = LogFactory.getLog(AttachmentPersistenceUtil.class);

	private static final String BOS_SVC_METADATA = "bos-svc-metadata";

	/**
	 * The two threads of this pool run dealMockUrl's digest work, so callers do not wait for the
	 * file to be read.
	 */
	private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(AttachmentPersistenceUtil.class.getSimpleName(), 2);

	private static final String PLUS = "+";

	private static final String DIV = "/";

	private static final String QUES = "?";

	private static final String PER = "%";

	private static final String WELL = "#";

	private static final String AND = "&";

	private static final String EQUAL = "=";

	/**
	 * Each of these symbols is replaced by an underscore in file names.
	 */
	private static final String[] SPECIAL_SYMBOLS = new String[]{"%", "=", "+"};


	/**
	 * Each of these characters is removed from the pk id segment, so the id cannot add path
	 * separators or query syntax.
	 */
	@SdkInternal
	private static final String[] SPECIAL_CHARACTERS = { PLUS, DIV, QUES, PER, WELL, AND, EQUAL};

	/**
	 * 获取附件的路径写法
	 */
	public static String getAttachmentPath(String appId, String formId, String key, Object pkId, String filename) {
		// Every call draws a fresh uuid, so uploading the same file under the same ids still
		// yields a distinct path.
		String monthStr = getMonthStr();

		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		String uuid = UUID.randomUUID().toString().replace("-", "");
		if(StringUtils.isBlank(appId)){
			appId = "defaultAppid";
		}
		if(StringUtils.isBlank(formId)){
			formId = "defaultFormId";
		}
		if(StringUtils.isBlank(key)){
			key = "defaultKey";
		}
		if(StringUtils.isBlank(pkId)){
			pkId = "defaultPkId";
		}
		// Unlike the ids, the file name has no default and must be supplied.
		if(StringUtils.isBlank(filename)){
			throw new KDBizException("fileName can not be empty");
		}
		// Example: pkId "12/3" and file "a+b.txt" give ".../123/<uuid>/a_b.txt", with the uuid as
		// its own directory above the file.
		return String.format("/%s/%s/%s/%s/%s/%s/%s/%s", tenantId, accountId, monthStr, appId, formId, key, replaceSpeChar(String.valueOf(pkId)), uuid + DIV +replaceSpeSymbol(filename));
	}


	private static String replaceSpeChar(String str) {
		// Each character is removed independently, so the order of the array does not change the
		// result.
		for (int i = 0; i < SPECIAL_CHARACTERS.length; i++) {
			if (str.contains(SPECIAL_CHARACTERS[i])) {
				str = str.replace(SPECIAL_CHARACTERS[i], "");
			}
		}
		return str;
	}

	@SdkInternal
	private static String replaceSpeSymbol(String str) {
		for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
			if (str.contains(SPECIAL_SYMBOLS[i])) {
				// Example: "50%=x.txt" becomes "50__x.txt".
				str = str.replace(SPECIAL_SYMBOLS[i], "_");
			}
		}
		return str;
	}

	private static String getMonthStr() {
		Calendar cale = Calendar.getInstance();
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
		// month follows the JVM's default time zone.
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
		return sf.format(cale.getTime());
	}

	/**
	 * 生成附件字段路径
	 */
	public static String generateAttachmentFieldPath(AttachmentFieldSaveDto dto){
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		String monthStr = getMonthStr();

		String appId = StringUtils.isBlank(dto.getAppId())?"defaultAppid":dto.getAppId();
		String formId = StringUtils.isBlank(dto.getFormId())?"defaultFormId":dto.getFormId();
		// Unlike getAttachmentPath, this adds no uuid and does not sanitize the file name, so the
		// same dto in the same month maps to the same path.
		String billPk = StringUtils.isBlank(dto.getBillPk())?"defaultBillPk":dto.getBillPk().toString();
		String attKey = StringUtils.isBlank(dto.getAttKey())?"defaultAttKey":dto.getAttKey();
		String attPk = StringUtils.isBlank(dto.getAttPk())?"defaultAttPk":dto.getAttPk().toString();
		if(StringUtils.isBlank(dto.getFileName())){
			throw new KDBizException("fileName can not be empty");
		}

		return String.format("/%s/%s/%s/%s/%s/%s/%s/%s/%s", tenantId, accountId, monthStr, appId, formId, billPk, attKey, attPk, dto.getFileName());
	}

	public static String dealMockUrl(FileService service, String id){
		// A missing or empty cache entry raises GET_TEMP_FILE_ERROR before any database access.
		String realPath = (String)redisCache.get(id);
		if(StringUtils.isEmpty(realPath)){
			throw new KDException(new ErrorCode("GET_TEMP_FILE_ERROR", ResManager.loadKDString("临时文件获取失败。", "AttachmentServiceHelper_0", BOS_SVC_METADATA, new Object[0])), new Object[0]);
		}
		QFilter[] qFilters = generateFilter(realPath);
		DynamicObject svcAttDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_svc_attachment", "enable", qFilters);
		if(svcAttDyn == null){
			throw new KDBizException(ResManager.loadKDString("附件数据保存失败", "AttachmentPanel_14", BOS_SVC_METADATA, new Object[0]));
		}
		// The record is enabled synchronously, so it is usable before the path is returned.
		svcAttDyn.set("enable", AttachStatus.USABLE.getCode());
		// 修改文件状态启用
		SaveServiceHelper.update(svcAttDyn);
		// The task reloads the record with the digest fields, reusing the captured filter and
		// path. If it fails, the caller never sees the error.
		threadPool.execute(() -> {
			DynamicObject threadSvcAttDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_svc_attachment", "enable,number,identify,size", qFilters);
			String identify = threadSvcAttDyn.getString("identify");
			// The file is read and hashed only when no digest is stored yet.
			if (StringUtils.isEmpty(identify)) {
				try (InputStream inputStream = service.getInputStream(realPath)) {
					String md5 = DigestUtils.md5Hex(inputStream);
					threadSvcAttDyn.set("identify", md5);
					OperateOption option = OperateOption.create();
					option.setVariableValue("updateModifyDate", "false");
					SaveServiceHelper.update(threadSvcAttDyn, option);
				} catch (IOException e) {
					log.error("计算文件摘要失败：", e);
				}
			}
		});
		return realPath;
	}

	private static QFilter[] generateFilter(String realPath) {
		QFilter qFilter  = new QFilter("number", "=", realPath);
		// Values that AttachmentManageUtils recognises as file paths match the path column.
		// Anything else matches the number column.
		if (AttachmentManageUtils.isFilePath(realPath)) {
			qFilter  = new QFilter("path", "=", realPath);
		}
		return new QFilter[]{qFilter};
	}
}
