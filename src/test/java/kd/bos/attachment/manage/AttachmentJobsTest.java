/*
 * Exercises AttachManageService, AttachmentManageUtils, AttachmentPersistenceUtil and
 * AttachmentControlUtil against one shared database, cache and file-service folder. signIn fixes
 * the tenant, account, user and org once, so stored rows and generated paths carry t1, a1, 7 and
 * 9. Tests run without cleanup, so a test whose lookup could match a row left by another test puts
 * a UUID in its path or id. store writes real files so that digests can be checked with
 * DigestUtils.md5Hex, and map seeds t_bas_filepathmapping for the mapped-id branches.
 */
package kd.bos.attachment.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.attachment.util.AttachmentControlUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.AttachmentPersistenceUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldSaveDto;

/**
 * The jobs of the attachment library, each called as its callers call it, on the platform's
 * stand-ins, then the rules they rest on.
 */
class AttachmentJobsTest {

    @TempDir
    static Path root;

    /**
     * JUnit builds a new test instance, and so a new service, for each test method.
     */
    private final AttachManageService service = new AttachManageService();

    @BeforeAll
    static void signIn() {
        RequestContext context = RequestContext.get();
        context.setTenantId("t1");
        context.setAccountId("a1");
        context.setCurrUserId(7L);
        context.setOrgId(9L);
        // Files that store writes below this folder are the ones the digest tests read back.
        System.setProperty("fileservice.root", root.toString());
    }

    /** Puts a file into the file service and gives its path. */
    private static String store(String content) throws Exception {
        // A random name keeps each stored file apart from every other test's files.
        String path = "/files/" + UUID.randomUUID() + ".txt";
        Path file = Path.of(root.toString(), path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return path;
    }

    /**
     * Sets only name and path, and leaves every other field for saveAttach or the test to fill.
     */
    private static AttachInfo attach(String name, String path) {
        AttachInfo attachInfo = new AttachInfo();
        attachInfo.setName(name);
        attachInfo.setPath(path);
        return attachInfo;
    }

    /**
     * Reads the raw bos_svc_attachment row by number, so tests can check columns such as enable
     * that AttachInfo has no field for.
     */
    private static DynamicObject row(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_svc_attachment", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * Seeds a file-id-to-path mapping, which getAttachPath and queryIdentifyWithSave use for keys
     * that name no attachment row.
     */
    private static void map(String fileId, String path) {
        DB.execute(DBRoute.base, "insert into t_bas_filepathmapping (ffileid, fpath) values (?, ?)", new Object[]{fileId, path});
    }

    /**
     * With two new entries, the numbers come back in input order, each the hex of the id that
     * saveAttach assigned. Unset columns take their defaults: creator 7 and org 9 from signIn,
     * bizappid a single space, enable "0", status "C" and disktype "0", with ext taken after the
     * last dot of the name.
     */
    @Test
    void saveAttachStoresOneRowEachAndReturnsNumbersInOrder() {
        AttachInfo first = attach("a.b.pdf", "/p/a.b.pdf");
        first.setSize(12);
        AttachInfo second = attach("c.txt", "/p/c.txt");
        List<String> numbers = ((IAttachManageService) service).saveAttach(Arrays.asList(first, second));

        // first.getId() is read after the call, so this also checks that saveAttach writes the id
        // and number back into the caller's objects.
        assertEquals(Arrays.asList(Long.toHexString(first.getId()), Long.toHexString(second.getId())), numbers);
        assertEquals(numbers.get(0), first.getNumber());
        DynamicObject row = row(numbers.get(0));
        assertEquals("pdf", row.getString("ext"));
        assertEquals(12, row.getInt("size"));
        assertEquals("/p/a.b.pdf", row.getString("path"));
        assertEquals(7L, row.getLong("creator"));
        assertEquals(9L, row.getLong("org"));
        assertEquals(" ", row.getString("bizappid"));
        assertEquals("0", row.getString("enable"));
        assertEquals("C", row.getString("status"));
        assertEquals("0", row.getString("disktype"));
        assertEquals("txt", row(numbers.get(1)).getString("ext"));
    }

    /**
     * An explicit id, number, creator, org and ext are stored as given, and a name with no dot
     * gives the whole name as ext.
     */
    @Test
    void saveAttachKeepsTheCallersValues() {
        AttachInfo noDot = attach("README", "/p/README");
        AttachInfo own = attach("own.txt", "/p/own.txt");
        own.setId(42L);
        own.setNumber("own42");
        own.setCreatorid(1L);
        own.setOrgId(2L);
        own.setExt("doc");
        service.saveAttach(Arrays.asList(noDot, own));

        assertEquals("README", row(noDot.getNumber()).getString("ext"));
        DynamicObject row = row("own42");
        assertEquals(42L, row.getLong("id"));
        assertEquals(1L, row.getLong("creator"));
        assertEquals(2L, row.getLong("org"));
        assertEquals("doc", row.getString("ext"));
    }

    @Test
    void getAttachPathGivesThePathOfANumber() {
        // The single-entry saveAttach returns the new number directly.
        String number = service.saveAttach(attach("x.txt", "/p/x.txt"));
        assertEquals("/p/x.txt", service.getAttachPath(number));
    }

    /**
     * getAttachPath takes several key forms: empty text comes back empty, a path-like key comes
     * back unchanged, and an unknown key comes back as it is rather than as null.
     */
    @Test
    void getAttachPathBranches() {
        String number = service.saveAttach(attach("y.txt", "/p/y.txt"));
        assertEquals("", service.getAttachPath(""));
        assertEquals("/p/other.txt", service.getAttachPath("/p/other.txt"));
        // temp%2F is temp/ URL-encoded; the number behind that prefix still resolves to its row's
        // path.
        assertEquals("/p/y.txt", service.getAttachPath("temp%2F" + number));
        assertEquals("nosuchnumber", service.getAttachPath("nosuchnumber"));

        // A dashless UUID keeps the id unique among tests that share the database, so only the
        // mapping table can answer for it.
        String mapped = "mapped" + UUID.randomUUID().toString().replace("-", "");
        map(mapped, "/old/m.pdf");
        assertEquals("/old/m.pdf", service.getAttachPath(mapped));
        // Resolving a mapped id also saves a row under it: the name comes from the last path
        // segment, identify is a single space and source is the Unknown code.
        AttachInfo saved = service.getAttachInfo(mapped);
        assertEquals("/old/m.pdf", saved.getPath());
        assertEquals("m.pdf", saved.getName());
        assertEquals(" ", saved.getIdentify());
        assertEquals(FileSource.Unknown.getCode(), saved.getSource());
    }

    /**
     * The UUID in the path keeps the lookup by path from hitting rows that other tests saved.
     */
    @Test
    void getAttachInfoByNumberOrPath() {
        AttachInfo attachInfo = attach("z.txt", "/p/z" + UUID.randomUUID() + ".txt");
        attachInfo.setSize(5);
        attachInfo.setIdentify("d1");
        String number = service.saveAttach(attachInfo);

        AttachInfo byNumber = service.getAttachInfo(number);
        assertEquals(attachInfo.getId(), byNumber.getId());
        assertEquals("z.txt", byNumber.getName());
        assertEquals(5, byNumber.getSize());
        assertEquals("d1", byNumber.getIdentify());
        assertEquals("0", byNumber.getDiskType());
        assertEquals(number, service.getAttachInfo(attachInfo.getPath()).getNumber());
        // An unknown key gives null here, unlike getAttachPath, which echoes the key back.
        assertNull(service.getAttachInfo("nosuchnumber"));
    }

    /**
     * For a path with no row, the file's digest is computed and saved in a new row found by that
     * path.
     */
    @Test
    void queryIdentifyWithSaveSavesTheDigestOfANewFile() throws Exception {
        String path = store("new file");
        // The AttachInfo passed in has a null path; the path argument supplies it.
        String identify = service.queryIdentifyWithSave(attach("n.txt", null), path);

        assertEquals(DigestUtils.md5Hex("new file"), identify);
        assertEquals(identify, service.getAttachInfo(path).getIdentify());
    }

    /**
     * A saved row with a blank identify gets its digest filled in, and a mapped id is hashed
     * through its mapped file and saved. A path whose file does not exist gives null and saves no
     * row.
     */
    @Test
    void queryIdentifyWithSaveBranches() throws Exception {
        String path = store("blank identify");
        String number = service.saveAttach(attach("b.txt", path));
        // An empty AttachInfo is enough when the key is a number, because the row already holds
        // the name and path.
        assertEquals(DigestUtils.md5Hex("blank identify"), service.queryIdentifyWithSave(new AttachInfo(), number));
        assertEquals(DigestUtils.md5Hex("blank identify"), service.getAttachInfo(number).getIdentify());

        String mapped = "mapped" + UUID.randomUUID().toString().replace("-", "");
        map(mapped, store("mapped file"));
        assertEquals(DigestUtils.md5Hex("mapped file"), service.queryIdentifyWithSave(attach("m.txt", null), mapped));
        assertEquals(DigestUtils.md5Hex("mapped file"), service.getAttachInfo(mapped).getIdentify());

        String missing = "/files/missing" + UUID.randomUUID() + ".txt";
        assertNull(service.queryIdentifyWithSave(attach("gone.txt", null), missing));
        assertNull(service.getAttachInfo(missing));
    }

    @Test
    void removeAttachDeletesTheRow() {
        AttachInfo attachInfo = attach("r.txt", "/p/r.txt");
        attachInfo.setIdentify("e2");
        String number = service.saveAttach(attachInfo);
        AttachInfo sameFile = attach("r2.txt", "/p/r.txt");
        sameFile.setIdentify("e2");
        service.saveAttach(sameFile);

        // The count still includes the row being removed: it is 2 here, although only one row
        // remains afterwards.
        AttachIdentify removed = service.removeAttach(number);
        assertEquals("/p/r.txt", removed.getPath());
        // Both rows refer to the file with digest e2 at /p/r.txt.
        assertEquals(2, removed.getCount());
        assertNull(service.getAttachInfo(number));
    }

    /**
     * A row without identify counts 1. Removing the same key again after its row is gone still
     * echoes the key as path with count 1 and does not throw.
     */
    @Test
    void removeAttachWithoutIdentifyOrRow() {
        String path = "/p/s" + UUID.randomUUID() + ".txt";
        service.saveAttach(attach("s.txt", path));
        AttachIdentify removed = service.removeAttach(path);
        assertEquals(path, removed.getPath());
        assertEquals(1, removed.getCount());
        assertNull(service.getAttachInfo(path));

        AttachIdentify nothing = service.removeAttach(path);
        assertEquals(path, nothing.getPath());
        assertEquals(1, nothing.getCount());
    }

    /**
     * The switch is on by default and turns off only for the exact lower-case text false, so FALSE
     * leaves it on; finally clears the property so that later tests see the default.
     */
    @Test
    void attachmentCenterSwitchAndPathTest() {
        assertTrue(AttachmentManageUtils.enableAttachmentCenter());
        try {
            System.setProperty("enable_attachment_center", "FALSE");
            assertTrue(AttachmentManageUtils.enableAttachmentCenter());
            System.setProperty("enable_attachment_center", "false");
            assertFalse(AttachmentManageUtils.enableAttachmentCenter());
        } finally {
            System.clearProperty("enable_attachment_center");
        }
        // A key containing a dot, & or = counts as a file path, and temp/abc does not.
        assertTrue(AttachmentManageUtils.isFilePath("a.txt"));
        assertTrue(AttachmentManageUtils.isFilePath("a&t"));
        assertTrue(AttachmentManageUtils.isFilePath("a=t"));
        assertFalse(AttachmentManageUtils.isFilePath("temp/abc"));
    }

    @Test
    void getAttachmentPathBuildsTheStoragePath() {
        String path = AttachmentPersistenceUtil.getAttachmentPath("app", "form", "key", 5L, "f.txt");
        // The shape is /tenant/account/six digits/app/form/key/pk/32 hex characters/file name;
        // only the form of the digits and the hex part is matched, because their values vary.
        assertTrue(path.matches("/t1/a1/\\d{6}/app/form/key/5/[0-9a-f]{32}/f\\.txt"), path);
    }

    @Test
    void getAttachmentPathDefaultsAndSpecialCharacters() {
        // Blank or null parts become default segments, and %, = and + in the file name become _,
        // so a%b=c+d.txt gives a_b_c_d.txt.
        String path = AttachmentPersistenceUtil.getAttachmentPath("", null, " ", null, "a%b=c+d.txt");
        assertTrue(path.matches("/t1/a1/\\d{6}/defaultAppid/defaultFormId/defaultKey/defaultPkId/[0-9a-f]{32}/a_b_c_d\\.txt"), path);
        // The characters +/?%#&= are dropped from the pk, so p+/?%#&=k becomes pk; a blank file
        // name throws KDBizException.
        path = AttachmentPersistenceUtil.getAttachmentPath("app", "form", "key", "p+/?%#&=k", "f");
        assertTrue(path.matches("/t1/a1/\\d{6}/app/form/key/pk/[0-9a-f]{32}/f"), path);
        assertThrows(KDBizException.class, () -> AttachmentPersistenceUtil.getAttachmentPath("app", "form", "key", 1L, " "));
    }

    @Test
    void generateAttachmentFieldPath() {
        // Field paths order the segments differently: the dto's 1L lands after form and 2L after
        // att, giving app/form/1/att/2/f.txt. The fourth argument u appears nowhere, and no hex
        // segment is added.
        String path = AttachmentPersistenceUtil.generateAttachmentFieldPath(new AttachmentFieldSaveDto("app", "form", "att", "u", 1L, 2L, "f.txt"));
        assertTrue(path.matches("/t1/a1/\\d{6}/app/form/1/att/2/f\\.txt"), path);
        // Each blank or null part takes its own default segment, and a null file name throws
        // KDBizException.
        path = AttachmentPersistenceUtil.generateAttachmentFieldPath(new AttachmentFieldSaveDto(null, "", null, null, null, " ", "f"));
        assertTrue(path.matches("/t1/a1/\\d{6}/defaultAppid/defaultFormId/defaultBillPk/defaultAttKey/defaultAttPk/f"), path);
        assertThrows(KDBizException.class, () -> AttachmentPersistenceUtil.generateAttachmentFieldPath(new AttachmentFieldSaveDto("app", "form", "att", "u", 1L, 2L, null)));
    }

    /**
     * A temp upload is a TEMP row plus a cache entry from its tempfile id to the stored path, and
     * dealMockUrl resolves that pair.
     */
    @Test
    void dealMockUrlEnablesTheRowAndFillsItsDigest() throws Exception {
        String path = store("temp upload");
        AttachInfo attachInfo = attach("t.txt", path);
        attachInfo.setStatus(String.valueOf(AttachStatus.TEMP.getCode()));
        String number = service.saveAttach(attachInfo);
        String id = "tempfile-" + number;
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true)).put(id, path);

        assertEquals(path, AttachmentPersistenceUtil.dealMockUrl(FileServiceFactory.getAttachmentFileService(), id));
        assertEquals("0", row(number).getString("enable"));
        // The digest may be written after dealMockUrl returns, so the test polls up to 100 times
        // at 50 ms, five seconds in all, before it asserts.
        for (int i = 0; i < 100 && row(number).getString("identify") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(DigestUtils.md5Hex("temp upload"), row(number).getString("identify"));
    }

    @Test
    void dealMockUrlWithoutCacheEntryOrRow() {
        // With no cache entry the call throws KDException; a cache entry whose path has no row
        // throws KDBizException.
        assertThrows(KDException.class, () -> AttachmentPersistenceUtil.dealMockUrl(FileServiceFactory.getAttachmentFileService(), "tempfile-none"));
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true)).put("tempfile-norow", "/p/norow.txt");
        assertThrows(KDBizException.class, () -> AttachmentPersistenceUtil.dealMockUrl(FileServiceFactory.getAttachmentFileService(), "tempfile-norow"));
    }

    @Test
    void generateDisposableUrlEncryptsAnAttachmentUrl() {
        // The whole query of an attachment url is replaced by the single encrypted enc parameter,
        // so neither the path nor x stays readable.
        String url = AttachmentControlUtil.generateDisposableUrl("attachment/download.do?path=%2Fp%2Fsecret.pdf&x=1", "bill", 3L);
        assertTrue(url.startsWith("attachment/download.do?enc="), url);
        assertFalse(url.contains("secret"), url);
        assertEquals(1, AttachmentServiceHelper.parseUrl(url).size());
    }

    @Test
    void generateDisposableUrlOfBlankAndTempUrls() {
        // Blank input gives empty text. A tempfile url is not encrypted but wrapped, with the
        // original url carried as the path parameter.
        assertEquals("", AttachmentControlUtil.generateDisposableUrl(" ", "bill", 3L));

        String temp = "tempfile/download.do?configKey=redis.serverUrl&id=tempfile-1";
        long now = System.currentTimeMillis();
        Map<String, String> params = AttachmentServiceHelper.parseUrl(AttachmentControlUtil.generateDisposableUrl(temp, "bill", 3L));
        assertEquals(temp, params.get("path"));
        assertEquals("bill", params.get("entityNum"));
        assertEquals("3", params.get("pkId"));
        assertEquals("3", params.get("count"));
        // Expected expiry is 180 000 ms (three minutes) after now; the 5 000 ms upper slack covers
        // the time the call itself takes.
        long expiry = Long.parseLong(params.get("disableTime")) - now;
        assertTrue(expiry >= 180000 && expiry < 185000, String.valueOf(expiry));
    }
}
