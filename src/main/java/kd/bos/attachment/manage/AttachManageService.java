/*
 * Records attachment metadata as bos_svc_attachment entities and resolves attachment numbers to
 * stored file paths. Saving fills in a missing extension, id, hex number, creator, org, app id and
 * enable status, then writes all rows in one new transaction. Lookups first normalize the input
 * with handlePath, then query the attachment table by path or by number, and fall back to the
 * t_bas_filepathmapping table, which can copy a found mapping into the attachment table. Digests
 * are MD5 hashes of the content read through the attachment file service, computed on demand and
 * kept in the identify field. Removal reports how many rows share the digest and path before it
 * deletes.
 */
package kd.bos.attachment.manage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * <p>附件管理服务类</p>
 *
 * 数据库结构: 附件切面 bos_svc_attachment
 *
 */

 public class AttachManageService implements IAttachManageService {

    /**
     * Entity name used for every load, save and delete in this class; each row describes one
     * attachment.
     */
    private static final String ENTITY_NAME = "bos_svc_attachment";

     protected Log log = LogFactory.getLog(getClass());

    /**
     * 保存附件
     *
     * @param attachInfo 附件信息
     * @return 附件编号
     */
    public String saveAttach(AttachInfo attachInfo) {
        // The list form returns numbers in input order, so index 0 is this attachment's number;
        // the passed object is also updated in place with any generated id, number and extension.
        List<String> attachNoList = saveAttach(Collections.singletonList(attachInfo));
        return attachNoList.get(0);
    }

    /**
     * 保存附件数据到数据库中
     *
     * @param attachList 附件列表
     * @return 附件编号列表
     */
     @Override
    public List<String> saveAttach(List<AttachInfo> attachList) {
        // Each entry holds the number of the attachment at the same position in the input list.
        List<String> attachNoList = new ArrayList<>(attachList.size());

        // 存储附件对象集合
        List<DynamicObject> attachDyList = new ArrayList<>(attachList.size());

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);

        Iterator<AttachInfo> iterator = attachList.iterator();
        while (iterator.hasNext()) {
            AttachInfo attachInfo = iterator.next();

            // 文件后缀
            String attachName = attachInfo.getName();
            String fileExt = attachInfo.getExt();
            // With no extension given, it is taken after the last dot of the name, e.g. 'a.tar.gz'
            // gives 'gz'; a name without a dot yields the whole name, since lastIndexOf returns -1
            // and substring then starts at 0.
            if (StringUtils.isBlank(fileExt)) {
                fileExt = attachName.substring(attachName.lastIndexOf(".") + 1);
                attachInfo.setExt(fileExt);
            }

            // step 1 附件id
            Long attachId = attachInfo.getId();
            // The generated id is written back to the input so the caller, and the number step
            // below, see the same value.
            if (attachId == null) {
                attachId = ID.genLongId();
                attachInfo.setId(attachId);
            }

            // step 2 附件编号
            String attachNum = attachInfo.getNumber();
            // A missing number is derived from the id as hex, e.g. id 255 gives 'ff', and is also
            // written back to the input.
            if (attachNum == null) {
                attachNum = genAttachNum(attachId);
                attachInfo.setNumber(attachNum);
            }

            attachNoList.add(attachNum);

            // step 3 创建人
            Long creatorId = attachInfo.getCreatorid();
            // Creator and org defaults come from the current request context and, unlike id and
            // number, are not written back to the input object.
            if (creatorId == null) {
                creatorId = RequestContext.get().getCurrUserId();
            }

            // step 4 组织id
            Long orgId = attachInfo.getOrgId();
            if (orgId == null) {
                orgId = RequestContext.get().getOrgId();
            }

            // step 4 业务应用id
            String bizAppId = attachInfo.getBizAppId();
            // An empty app id is stored as a single space.
            if (StringUtils.isEmpty(bizAppId)) {
                bizAppId = " ";
            }

            // step 5 是否启用
            String status = attachInfo.getStatus();
            // The default enable value is the USABLE code as a one-character string, '0'.
            if (StringUtils.isEmpty(status)) {
                status = String.valueOf(AttachStatus.USABLE.getCode());
            }

            long attachSize = attachInfo.getSize();

            // Each row is built against the entity type loaded once before the loop; createtime is
            // the moment of this call, not a value from the input.
            DynamicObject dyObj = new DynamicObject(dataEntityType);
            dyObj.set("id", attachId);
            dyObj.set("number", attachNum);
            dyObj.set("name", attachName);
            dyObj.set("size", attachSize);
            dyObj.set("source", attachInfo.getSource());
            dyObj.set("identify", attachInfo.getIdentify());
            dyObj.set("path", attachInfo.getPath());
            dyObj.set("ext", fileExt);
            dyObj.set("creator", creatorId);
            dyObj.set("createtime", new Date());
            dyObj.set("org", orgId);
            dyObj.set("bizappid", bizAppId);
            dyObj.set("enable", status);

            dyObj.set("status", "C");
            dyObj.set("disktype", getDiskType());

            attachDyList.add(dyObj);
        }

        // The save runs in a new transaction, independent of any transaction the caller has open,
        // and happens only after every input has been converted.
        try (TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(attachDyList.toArray(new DynamicObject[0]));
        }
        return attachNoList;
    }

    /**
     * 通过附件编号获取信息
     *
     * @param attachOriNo 附件编号
     * @return 附件信息
     */
     @Override
    public String getAttachPath(String attachOriNo) {
        // Blank input, and input that already looks like a path (it contains '.', '&' or '='), is
        // returned unchanged.
        if (StringUtils.isBlank(attachOriNo) || isFilePath(attachOriNo)) {
            return attachOriNo;
        }

        String attachNo = handlePath(attachOriNo);

        //filePath如果是附件编号，先查附件表，再查路径映射表

        AttachInfo attachInfo = getAttachInfo(attachNo);
        if (attachInfo != null) {
            return attachInfo.getPath();
        }

        // The mapping fallback passes withSave true, so a path found there is also recorded in the
        // attachment table for later lookups; if neither source knows the number, the original
        // input is returned.
        String attachPath = getPathFromPathMapping(attachNo, true);
        if (StringUtils.isBlank(attachPath)){
            return attachOriNo;
        }

        return attachPath;
    }

    /**
     * <p>根据附件路径, 返回附件的文件摘要
     *
     * <p>已有附件记录但缺少摘要时, 补充计算并更新摘要
     *
     * <p>如果仍没有此附件, 则:
     * <li>1. 获取附件的实际路径
     * <li>2. 计算文件摘要并保存附件信息
     * <li>3. 返回文件摘要
     *
     * @param attachInfo 附件信息
     * @param queryPath 实际文件路径
     * @return 文件摘要, 计算失败时返回null
     */
    public String queryIdentifyWithSave(AttachInfo attachInfo, String queryPath) {

        // The lookup matches either the normalized number or the raw path, so both forms of a
        // reference find the same row.
        String attachNo = handlePath(queryPath);

        // 按附件编号或路径查询附件
        QFilter qFilter = new QFilter("number", "=", attachNo);
        qFilter.or(new QFilter("path", "=", queryPath));
        QFilter[] qFilters = { qFilter };
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, qFilters);
        if (dynamicObject != null){
            String identify = dynamicObject.getString("identify");
            // A blank identify means no digest yet; rows copied from the mapping table carry ' ',
            // which counts as blank. The digest is computed from the stored path and saved in its
            // own new transaction, and any failure is logged and returns null instead of throwing.
            if (StringUtils.isBlank(identify)) {
                // 为缺少文件摘要的附件补充摘要信息
                try (TXHandle h = TX.requiresNew()){
                    String path = dynamicObject.getString("path");
                    dynamicObject.set("identify", this.computeDigest(path));
                    SaveServiceHelper.update(dynamicObject);
                } catch (Exception e) {
                    log.error("计算文件摘要失败：", e);
                    return null;
                }
            }
            return dynamicObject.getString("identify");
        } else {
            String realPath;
            // With no existing row, the caller's attachInfo is filled in and saved here. For a
            // number, the path comes from the mapping table with withSave false, so that lookup
            // does not save a second row for the same number.
            if (isFilePath(queryPath)) {
                realPath = queryPath;
                attachInfo.setPath(queryPath);
            } else {
                attachInfo.setNumber(attachNo);
                realPath = getPathFromPathMapping(attachNo, false);
                attachInfo.setPath(realPath);
            }

            // If reading the digest fails, nothing is saved and null is returned.
            try {
                String identify = this.computeDigest(realPath);
                attachInfo.setIdentify(identify);
                this.saveAttach(attachInfo);
            } catch (Exception e) {
                log.error("计算文件摘要失败：", e);
                return null;
            }
        }

        return attachInfo.getIdentify();
    }

    /**
     * 删除附件记录，有文件摘要时统计文件的引用数量
     *
     * @param fileNo 文件可以是路径或者文件编号等
     *                 eg: e4c2a6f9-7cb8-4e01-9286-ef4471c0fdb8_avatar1.jpg
     *                 eg: /collaboration/0000096e6bd082de82571184b26b8a4a22.pdf
     *
     * @return AttachIdentify 封装实体
     */
     @Override
    public AttachIdentify removeAttach(String fileNo) {
        // The result defaults to count 1 with the normalized input as its path; that is what the
        // caller gets when no row matches.
        String attachNo = handlePath(fileNo);

        AttachIdentify res = new AttachIdentify();
        // 默认引用数量为1
        res.setCount(1);
        res.setPath(attachNo);

        QFilter qFilter;
        // A path-like value is matched on path and anything else on number; the same filter drives
        // the delete below.
        if (isFilePath(attachNo)) {
            qFilter = new QFilter("path", "=", attachNo);
        } else {
            qFilter = new QFilter("number", "=", attachNo);
        }
        QFilter[] qFilters = { qFilter };

        AttachInfo attachInfo = getAttachInfo(qFilters);
        if (attachInfo == null) {
            // 没有找到附件信息
            return res;
        }

        res.setPath(attachInfo.getPath());
        String identify = attachInfo.getIdentify();

        // The count is taken before the delete, so it includes the row about to be removed; e.g.
        // two rows with the same digest and path give 2. Without a digest, the default of 1 is
        // kept.
        if (StringUtils.isNotBlank(identify)) {
            // 统计当前文件被删除前，占用的附件数量
            int attachRefCount = this.getAttachRefCount(identify, attachInfo.getPath());
            res.setCount(attachRefCount);
        }
        // 在新事务中删除附件
        try (TXHandle h = TX.requiresNew()) {
            DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter});
        }
        return res;
    }

    /**
     * 从 t_bas_filepathmapping 映射表中根据附件编号获取附件路径
     *
     * @param attachNo 附件编号
     * @param withSave 找到路径时是否保存附件信息
     * @return 附件路径
     */
    protected String getPathFromPathMapping(String attachNo, boolean withSave) {
        // 步骤1. 从数据表中获取附件路径
        String sql = "select ffileid,fpath from t_bas_filepathmapping where ffileid=?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter("ffileid", java.sql.Types.VARCHAR, attachNo);

        // If several mapping rows share the key, the last row read wins; with no row the result is
        // null.
        String attachPath = DB.query(DBRoute.base, sql, params, rs -> {
            String path = null;
            while (rs.next()) {
                path = rs.getString("fpath");
            }
            return path;
        });

        // 保存存量的数据用于后续服务使用
        if (StringUtils.isNotBlank(attachPath) && withSave) {
            AttachInfo attachInfo = new AttachInfo();
            attachInfo.setNumber(attachNo);
            attachInfo.setPath(attachPath);
            String fileName = attachPath.substring(attachPath.lastIndexOf("/") + 1);
            attachInfo.setPath(attachPath);
            attachInfo.setName(fileName);

            attachInfo.setIdentify(" ");
            attachInfo.setSource(FileSource.Unknown.getCode());

            this.saveAttach(attachInfo);
        }

        return attachPath;
    }

    /**
     * 计算文件摘要(MD5)
     *
     * @param path 文件存放路径
     * @return 文件摘要(MD5)
     */
    private String computeDigest(String path) throws IOException {
        // Try-with-resources closes the stream, and the MD5 comes back as 32 lowercase hex
        // characters. IO failures are logged and rethrown so callers decide how to recover.
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return DigestUtils.md5Hex(inputStream);
        } catch (IOException e) {
            log.error(e);
            throw e;
        }
    }

    /**
     * 根据附件路径或编号获取附件信息
     *
     * @param attachNo 文件可以是路径或者文件编号等
     *                 eg: e4c2a6f9-7cb8-4e01-9286-ef4471c0fdb8_avatar1.jpg
     *                 eg: /collaboration/0000096e6bd082de82571184b26b8a4a22.pdf
     * @return 返回附件文档识别对象
     */
    @Override
    public AttachInfo getAttachInfo(String attachNo) {
        QFilter[] qFilters;
        // Path-like input is matched on path, otherwise on number; unlike getAttachPath, no URL
        // decoding or segment trimming is applied here.
        if (isFilePath(attachNo)) {
            qFilters = new QFilter[]{
                    new QFilter("path", "=", attachNo)
            };
        } else {
            qFilters = new QFilter[]{
                    new QFilter("number", "=", attachNo)
            };
        }
        return this.getAttachInfo(qFilters);
    }

    /**
     * 使用查询条件, 获取附件实时信息
     *
     * @param qFilters 查询条件
     * @return 附件信息
     */
    private AttachInfo getAttachInfo(QFilter[] qFilters) {
        // Only these properties are loaded, so creator, org and enable stay unset on the returned
        // AttachInfo.
        String attachSelectProps = "id,number,name,size,identify,source,path,disktype";
        // 附件持久化对象
        DynamicObject attachDyobj;
        attachDyobj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, attachSelectProps, qFilters);
        if (attachDyobj == null) {
            return null;
        }
        // 附件信息对象
        AttachInfo attachInfo = new AttachInfo();
        attachInfo.setId(attachDyobj.getLong("id"));
        attachInfo.setNumber(attachDyobj.getString("number"));
        attachInfo.setName(attachDyobj.getString("name"));
        attachInfo.setSize(attachDyobj.getInt("size"));
        attachInfo.setIdentify(attachDyobj.getString("identify"));
        attachInfo.setSource(attachDyobj.getString("source"));
        attachInfo.setPath(attachDyobj.getString("path"));
        attachInfo.setDiskType(attachDyobj.getString("disktype"));

        return attachInfo;
    }

    /**
     * 获取当前删除文件的附件数量
     *
     * @param identify 文件的identify
     * @return 文件的数量
     */
    private int getAttachRefCount(String identify, String path) {
        // The query hits t_svc_attachment directly with SQL and needs both the same digest and the
        // same path, so identical content stored under another path is not counted.
        String sql = "select count(1) count from t_svc_attachment where fidentify = ? and fpath=?";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter("fidentify", java.sql.Types.VARCHAR, identify);
        params[1] = new SqlParameter("fpath", java.sql.Types.VARCHAR, path);

        return DB.query(DBRoute.base, sql, params, rs -> {
            int refCount = 0;
            // count(1) gives one row: the number of rows sharing this digest and path.
            while (rs.next()) {
                refCount = rs.getInt("count");
            }
            return refCount;
        });
    }

    /**
     * 对附件编号进行处理
     *
     * @param attachNo 附件编号
     * @return 处理后的附件编号
     */
    protected String handlePath(String attachNo) {
        if (StringUtils.isBlank(attachNo) || isFilePath(attachNo)) {
            return attachNo;
        }

        // example:
        // Inventory/14486-500003WA&t=/14486-500003WA.text
        // Inventory/14486-500003WA.text
        // temp/7bae4425349e999785c0619ac418fc8f_线程池数据流程.vsdx

        // URL解码后, 只保留最后一个'/'之后的部分
        try {
            // If decoding fails, the undecoded string is kept and processing continues.
            attachNo = URLDecoder.decode(attachNo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }

        int lastIndex = attachNo.lastIndexOf('/');
        // Only the text after the last '/' is kept, unless '/' is the final character; e.g.
        // 'temp%2Fabc' decodes to 'temp/abc' and gives 'abc', while 'abc/' stays 'abc/'.
        if (lastIndex > -1 && attachNo.length() > lastIndex + 1) {
            attachNo = attachNo.substring(lastIndex + 1);
        }

        return attachNo;
    }

    /**
     * Any '.', '&' or '=' marks the value as a path; the argument must be non-null.
     */
    public boolean isFilePath(String attachNo) {
        return AttachmentManageUtils.isFilePath(attachNo);
    }

    /**
     * This value goes into disktype for every saved row; a subclass can override it to return
     * another value.
     */
    protected String getDiskType() {
        return "0";
    }

    /**
     * Hex form of the id, e.g. 4096 gives '1000'.
     */
    private String genAttachNum(Long attachId) {
        return Long.toHexString(attachId);
    }

}
