/*
 * Tests the verify-zip export on bills created with IntopoolOpServiceTest's seed and saveBill.
 * Cases cover a pooled bill, validation rejections, issuer extraction from OFD and PDF originals,
 * bank receipts and an unreadable receiver URL. Each test invokes ExportVerifyZipOp, then reads
 * the zip back with export(), which downloads the URL found in custom data and maps each entry
 * name to its UTF-8 text.
 */
package kd.fi.evp.opplugin;

import static kd.fi.evp.opplugin.IntopoolOpServiceTest.saveBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.evp.common.util.FileUtils;

class ExportVerifyZipOpTest {
    /**
     * Two minimal XBRL documents in the default namespace differ only in text, so assertions can
     * tell which one landed under which entry name.
     */
    static final String ISSUER = "<xbrl xmlns=\"http://www.xbrl.org/2003/instance\"><a>issuer</a></xbrl>";
    static final String RECEIVER = "<xbrl xmlns=\"http://www.xbrl.org/2003/instance\"><a>receiver</a></xbrl>";

    /**
     * Reuses the into-pool seed, so the store is cleared and org 100, voucher V1 and user 7 exist
     * before each test.
     */
    @BeforeEach
    void seed() {
        new IntopoolOpServiceTest().seed();
    }

    /**
     * 导出并读回zip：文件名 -> 内容，无URL返回null
     */
    static Map<String, String> export(OperationResult result) throws Exception {
        // A missing URL means the export produced no zip, which tests check with assertNull.
        String url = result.getCustomData().get(ExportVerifyZipOp.DOWNLOAD_URL_KEY);
        if (url == null) {
            return null;
        }
        // The TreeMap sorts entry names, so the key order compared below is always
        // inv_spcl_issuer.xml before inv_spcl_receiver.xml.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(FileUtils.downLoadHttpsFile(url)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), new String(IOUtils.toByteArray(zip), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    static String upload(String name, byte[] bytes) {
        return FileService.upload("test/" + name, bytes);
    }

    /**
     * Gives the bill a receiver XBRL under xbrlurl and the original file under fileurl_tag, but no
     * sourcexbrl, so the issuer can only come from the original. The bos_attachment row links that
     * URL to a name ending in .ofd or .pdf.
     */
    static void saveWithOriginal(long id, String name, byte[] bytes) {
        String url = upload(name, bytes);
        saveBill("evp_inv_spcl", id, "xbrlurl", upload("r.xml", RECEIVER.getBytes()), "fileurl_tag", url);
        SaveServiceHelper.save(new DynamicObject[] {new DynamicObject("bos_attachment", "id", id,
                "entitynum", "evp_inv_spcl", "url", url, "name", "fp/" + name)});
    }

    @Test
    void exportZipsReceiverAndIssuerOfPooledBill() throws Exception {
        // sourcexbrl is set before pooling; pooling then stores the receiver xbrlurl that the
        // export needs.
        saveBill("evp_inv_spcl", 11L, "sourcexbrl", upload("issuer.xml", ISSUER.getBytes()));
        new IntopoolOpService().invoke("evp_inv_spcl", 11L);
        OperationResult result = new ExportVerifyZipOp().invoke("evp_inv_spcl", 11L);

        Map<String, String> zip = export(result);
        // Expects exactly two entries: the issuer bytes copied unchanged and the receiver file
        // that into-pool uploaded.
        assertEquals(Arrays.asList("inv_spcl_issuer.xml", "inv_spcl_receiver.xml"), Arrays.asList(zip.keySet().toArray()));
        assertEquals(ISSUER, zip.get("inv_spcl_issuer.xml"));
        assertEquals(IntopoolOpServiceTest.xbrl("evp_inv_spcl", 11L), zip.get("inv_spcl_receiver.xml"));
        // The zip name is expected to be receiver_ followed by the org's credit code.
        assertTrue(result.getCustomData().get(ExportVerifyZipOp.DOWNLOAD_URL_KEY)
                .endsWith("/receiver_" + IntopoolOpServiceTest.CODE + ".zip"));
    }

    @Test
    void validatorRejectsManyRowsMissingXbrlAndCreditCode() throws Exception {
        saveBill("evp_inv_spcl", 21L);
        saveBill("evp_inv_spcl", 22L, "org", 200L);
        // Two ids at once fail the whole operation with a single message and no URL.
        OperationResult many = new ExportVerifyZipOp().invoke("evp_inv_spcl", 21L, 22L);
        assertFalse(many.isSuccess());
        assertEquals("仅支持导出一条电子凭证数据，请重新选择。", many.getMessage());
        assertNull(export(many));

        // Bill 22 alone is expected to get exactly two messages: it has no xbrlurl, and its org
        // 200 has no bos_org row and so no credit code.
        OperationResult one = new ExportVerifyZipOp().invoke("evp_inv_spcl", 22L);
        assertEquals(2, one.getValidateMessages().get(22L).size());
        assertNull(export(one));
    }

    @Test
    void issuerIsExtractedFromOfdAndPdf() throws Exception {
        // The OFD zip holds OFD.xml first, which xbrlOrNull passes over because of its root
        // element, then the issuer XBRL.
        ByteArrayOutputStream ofd = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(ofd)) {
            zip.putNextEntry(new ZipEntry("OFD.xml"));
            zip.write("<ofd:OFD xmlns:ofd=\"http://www.ofdspec.org/2016\"/>".getBytes());
            zip.putNextEntry(new ZipEntry("Doc_0/Attachs/issuer.xml"));
            zip.write(ISSUER.getBytes());
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The PDF has one page and issuer.xml embedded directly in the root names of the
        // embedded-files tree, with no kids.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile("issuer.xml");
            spec.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream(ISSUER.getBytes())));
            PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
            tree.setNames(Collections.singletonMap("issuer.xml", spec));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setEmbeddedFiles(tree);
            doc.getDocumentCatalog().setNames(names);
            doc.save(pdf);
        }
        saveWithOriginal(31L, "31.ofd", ofd.toByteArray());
        saveWithOriginal(32L, "32.pdf", pdf.toByteArray());

        // Both originals must yield the same issuer text, while the receiver comes from the r.xml
        // saved by saveWithOriginal.
        for (long id = 31L; id <= 32L; id++) {
            Map<String, String> zip = export(new ExportVerifyZipOp().invoke("evp_inv_spcl", id));
            assertEquals(ISSUER, zip.get("inv_spcl_issuer.xml"));
            assertEquals(RECEIVER, zip.get("inv_spcl_receiver.xml"));
        }
    }

    @Test
    void bankReceiptZipHoldsReceiverOnly() throws Exception {
        // Although sourcexbrl is set, a bank receipt is expected to zip only its receiver file.
        saveBill("evp_bkrs", 41L, "xbrlurl", upload("r.xml", RECEIVER.getBytes()),
                "sourcexbrl", upload("issuer.xml", ISSUER.getBytes()));
        Map<String, String> zip = export(new ExportVerifyZipOp().invoke("evp_bkrs", 41L));
        assertEquals(Collections.singletonMap("bkrs_receiver.xml", RECEIVER), zip);
    }

    @Test
    void unreadableReceiverFailsOperation() throws Exception {
        // A file: URL to a path that doesn't exist makes the download throw; the operation is
        // expected to fail with a message and no URL.
        saveBill("evp_inv_spcl", 51L, "xbrlurl", "file:/nonexistent/evp/r.xml");
        OperationResult result = new ExportVerifyZipOp().invoke("evp_inv_spcl", 51L);
        assertFalse(result.isSuccess());
        assertEquals("导出电子凭证zip失败。", result.getMessage());
        assertNull(export(result));
    }
}
