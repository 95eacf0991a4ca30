/*
 * Builds JSON for vouchers and invoice bills from query rows, turns such JSON into an XBRL
 * instance document, and pulls an issuer XBRL out of an OFD zip or a PDF's embedded files.
 * json2Xbrl writes a fixed header (schemaRef, one context) and then hands the JSON to appendFacts,
 * which recurses through append so that nested maps become tuple elements. extractXBRL picks
 * candidates from the OFD entries or, through findXbrl, from the PDF name tree; xbrlOrNull tests
 * each candidate, and the first hit is written with FileUtils.writeToFile. All methods are static
 * and share no state.
 */
package kd.fi.evp.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电子凭证文件构建：凭证与票据JSON、XBRL生成与提取
 *
 */
public class BuildFileUtils {
    private static final String XBRLI = "http://www.xbrl.org/2003/instance";
    private static final String LINK = "http://www.xbrl.org/2003/linkbase";
    private static final String XLINK = "http://www.w3.org/1999/xlink";
    /**
     * Every fact's contextRef points at this id, so it must match the id given to the single
     * context element built in json2Xbrl.
     */
    private static final String CONTEXT_ID = "ctx";

    /**
     * 票据字段 -> XBRL元素名
     */
    private static final String[][] INVOICE_FIELDS = {{"uniquecode", "UniqueCodeOfInvoice"},
            {"invoiceno", "InvoiceNumber"}, {"totalamount", "TotalAmount"}, {"requesttime", "RequestTime"}};

    /**
     * 凭证JSON，按凭证billid
     */
    public static Map<Object, JSONObject> getVoucherJson(Set<Object> voucherBillIds) {
        // Keys are the billid objects exactly as the rows return them, so callers must look up
        // with values of the same type.
        Map<Object, JSONObject> vouchers = new HashMap<>(16);
        Map<Object, Long> voucherOrgs = new HashMap<>(16);
        // Billids with no voucher row are simply absent from the result; a duplicate billid keeps
        // its last row.
        try (DataSet ds = QueryServiceHelper.queryDataSet(BuildFileUtils.class.getName(), "evp_voucher",
                "billid,voucherno,org", new QFilter("billid", "in", voucherBillIds).toArray(), null)) {
            for (Row row : ds) {
                JSONObject json = new JSONObject();
                json.put("AccountingVoucherNumber", row.getString("voucherno"));
                vouchers.put(row.get("billid"), json);
                voucherOrgs.put(row.get("billid"), row.getLong("org"));
            }
        }
        // Keyed by the Long from getLong, matching the Long values in voucherOrgs that the lookup
        // below uses.
        Map<Long, Row> orgs = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(BuildFileUtils.class.getName(), "bos_org",
                "id,name,uniformsocialcreditcode", new QFilter("id", "in", voucherOrgs.values()).toArray(), null)) {
            for (Row row : ds) {
                orgs.put(row.getLong("id"), row);
            }
        }
        // A voucher whose org has no bos_org row keeps only AccountingVoucherNumber and lacks both
        // entity keys.
        vouchers.forEach((billid, json) -> {
            Row org = orgs.get(voucherOrgs.get(billid));
            if (org != null) {
                json.put("UnifiedSocialCreditCodeOfAccountingEntity", org.getString("uniformsocialcreditcode"));
                json.put("NameOfAccountingEntity", org.getString("name"));
            }
        });
        return vouchers;
    }

    /**
     * 票据JSON，按单据id
     */
    public static Map<Object, JSONObject> getInvoiceJsonByPkId(String billType, Set<Object> pkIds) {
        Map<Object, JSONObject> invoices = new HashMap<>(16);
        // Builds the select list from INVOICE_FIELDS, giving
        // "id,uniquecode,invoiceno,totalamount,requesttime", so the query and the mapping below
        // stay in step.
        StringBuilder fields = new StringBuilder("id");
        for (String[] field : INVOICE_FIELDS) {
            fields.append(',').append(field[0]);
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(BuildFileUtils.class.getName(), billType,
                fields.toString(), new QFilter("id", "in", pkIds).toArray(), null)) {
            for (Row row : ds) {
                JSONObject json = new JSONObject();
                for (String[] field : INVOICE_FIELDS) {
                    // Null fields are left out because json2Xbrl writes values with String.valueOf
                    // and would otherwise emit the text "null".
                    if (row.get(field[0]) != null) {
                        json.put(field[1], row.get(field[0]));
                    }
                }
                // Keyed by the Long id, unlike getVoucherJson, which keys by the raw billid.
                invoices.put(row.getLong("id"), json);
            }
        }
        return invoices;
    }

    /**
     * JSON转XBRL实例文档（UTF-8）
     */
    public static byte[] json2Xbrl(String json, String ticketType) {
        try {
            // Nested JSON objects come back as fastjson JSONObject, which implements Map;
            // appendFacts relies on that to recognise tuples.
            JSONObject data = JSONObject.parseObject(json);
            // For example, ticket type inv_spcl_receiver gives namespace
            // urn:evp:inv_spcl_receiver, which is also used below as the identifier scheme.
            String ns = "urn:evp:" + ticketType;
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElementNS(XBRLI, "xbrli:xbrl");
            // Binds the evp prefix once at the root so the fact elements created in that namespace
            // share the declaration.
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:evp", ns);
            doc.appendChild(root);
            Element schemaRef = append(doc, root, LINK, "link:schemaRef", null);
            schemaRef.setAttributeNS(XLINK, "xlink:type", "simple");
            schemaRef.setAttributeNS(XLINK, "xlink:href", ticketType + ".xsd");
            Element context = append(doc, root, XBRLI, "xbrli:context", null);
            context.setAttribute("id", CONTEXT_ID);
            Element identifier = append(doc, append(doc, context, XBRLI, "xbrli:entity", null), XBRLI,
                    "xbrli:identifier", data.getString("UnifiedSocialCreditCodeOfAccountingEntity"));
            identifier.setAttribute("scheme", ns);
            // The instant is the current date at generation time, not a date from the data, so
            // output differs between days.
            append(doc, append(doc, context, XBRLI, "xbrli:period", null), XBRLI, "xbrli:instant",
                    new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            appendFacts(doc, root, ns, data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Indented output puts whitespace between tags, which tests strip before matching.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("json2Xbrl failed: " + ticketType, e);
        }
    }

    /**
     * 每个JSON键一个事实元素，嵌套对象为元组
     */
    private static void appendFacts(Document doc, Element parent, String ns, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // A map value becomes a tuple element without contextRef holding its own facts. For
            // example, {"InformationOfAccountingDocumentsTuple":{"AccountingVoucherNumber":"记-1"}}
            // yields the tuple wrapping one fact. Any non-map value, including a list, is written
            // as its String.valueOf text.
            if (entry.getValue() instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> tuple = (Map<String, Object>) entry.getValue();
                appendFacts(doc, append(doc, parent, ns, "evp:" + entry.getKey(), null), ns, tuple);
            } else {
                append(doc, parent, ns, "evp:" + entry.getKey(), String.valueOf(entry.getValue()))
                        .setAttribute("contextRef", CONTEXT_ID);
            }
        }
    }

    /**
     * Creates a namespaced element, attaches it to the parent and returns it, so calls can nest to
     * build a path.
     */
    private static Element append(Document doc, Element parent, String ns, String name, String text) {
        Element element = doc.createElementNS(ns, name);
        // Null text is used for container elements, which stay empty until children are added.
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    /**
     * 从原始文件（ofd/pdf）中提取开具端XBRL，写入issuerXbrlPath；没有则不写
     */
    public static void extractXBRL(String originalFilePath, String issuerXbrlPath) throws IOException {
        byte[] xbrl = null;
        // Chooses by suffix only, case-sensitive; any other path, such as one ending in .PDF,
        // writes nothing.
        if (originalFilePath.endsWith(".ofd")) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(originalFilePath))) {
                // Stops at the first entry that qualifies; IOUtils.toByteArray reads to the end of
                // the current entry, leaving the stream ready for getNextEntry.
                for (ZipEntry entry = zip.getNextEntry(); entry != null && xbrl == null; entry = zip.getNextEntry()) {
                    xbrl = xbrlOrNull(entry.getName(), IOUtils.toByteArray(zip));
                }
            }
        } else if (originalFilePath.endsWith(".pdf")) {
            try (PDDocument pdf = PDDocument.load(new File(originalFilePath))) {
                PDDocumentNameDictionary names = new PDDocumentNameDictionary(pdf.getDocumentCatalog());
                // A PDF without embedded files has no tree here and is skipped.
                if (names.getEmbeddedFiles() != null) {
                    xbrl = findXbrl(names.getEmbeddedFiles());
                }
            }
        }
        // When nothing is found, no file is written, so anything already at issuerXbrlPath stays
        // as it was.
        if (xbrl != null) {
            FileUtils.writeToFile(xbrl, issuerXbrlPath);
        }
    }

    /**
     * Depth-first: this node's own names come first, then each kid in order, and the first XBRL
     * found is returned.
     */
    private static byte[] findXbrl(PDNameTreeNode<PDComplexFileSpecification> node) throws IOException {
        if (node.getNames() != null) {
            for (PDComplexFileSpecification spec : node.getNames().values()) {
                PDEmbeddedFile file = spec.getEmbeddedFile();
                // A specification without an embedded stream is skipped instead of failing.
                byte[] xbrl = file == null ? null : xbrlOrNull(spec.getFilename(), file.toByteArray());
                if (xbrl != null) {
                    return xbrl;
                }
            }
        }
        if (node.getKids() != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) {
                byte[] xbrl = findXbrl(kid);
                if (xbrl != null) {
                    return xbrl;
                }
            }
        }
        return null;
    }

    /**
     * 名称以.xml结尾且根元素为xbrl时返回内容，否则返回null
     */
    private static byte[] xbrlOrNull(String name, byte[] bytes) {
        // Checks the name before parsing. For example, OFD.xml passes the name check but its
        // root's local name is OFD, so it gives null, while Doc_0/Attachs/issuer.xml with root
        // xbrl returns its bytes.
        if (name == null || !name.endsWith(".xml")) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName return "xbrl" for both a prefixed xbrli:xbrl
            // root and a default-namespace root; without it, parsed elements give null there.
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
            return "xbrl".equals(doc.getDocumentElement().getLocalName()) ? bytes : null;
        } catch (Exception e) {
            return null;
        }
    }
}
