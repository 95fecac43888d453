/*
 * The person certificate check of performance files. A person with an enabled file (archivesstatus
 * "1") holds one certificate, and pmd_personcert records who holds one. How many certificates
 * there are comes from the licence; a person who needs a new one passes only while enough are
 * free, and a person with no enabled, unabandoned file gives the certificate back.
 */
package kd.opmc.pmd.business.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员资格证书公共方法
 */
public class PersonCertCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(PersonCertCommonHelper.class);

    /**
     * Each pmd_personcert row records one person holding a certificate. freeCertCount subtracts
     * the number of these rows from the licence.
     */
    private static final HRBaseServiceHelper CERT_HELPER = new HRBaseServiceHelper("pmd_personcert");

    private static final HRBaseServiceHelper PERFFILE_HELPER = new HRBaseServiceHelper("pmd_perffile");

    /**
     * 找出启用档案的人员，需校验证书数量
     */
    public static Map<String, Object> verifyCert(List<DynamicObject> files) {
        // Persons are keyed by personindexid, and the set keeps each person once however many
        // enabled files they have. Files that are not enabled ("1") add nobody.
        Set<Long> requireList = new HashSet<>(16);
        for (DynamicObject file : files) {
            if ("1".equals(file.getString("archivesstatus"))) {
                requireList.add(file.getLong("person.personindexid"));
            }
        }
        // This step never refuses: showMessage is always "false", and it only gathers the persons
        // that verifyCertCount must cover.
        Map<String, String> msg = new HashMap<>(16);
        msg.put("showMessage", "false");
        Map<String, Object> result = new HashMap<>(16);
        result.put("requireList", requireList);
        result.put("MSG", msg);
        return result;
    }

    /**
     * 校验证书数量：已持证人员通过，其余人员各需一个空闲证书
     */
    public static Map<String, Object> verifyCertCount(List<?> personIndexIds) {
        // Ids may come as any Number type, so each is widened to long. The linked set drops
        // duplicates and keeps input order; for example [51, 52, 52] becomes {51, 52}.
        Set<Long> ids = personIndexIds.stream().map(id -> ((Number) id).longValue()).collect(Collectors.toCollection(LinkedHashSet::new));
        List<Long> existIds = new ArrayList<>(16);
        for (DynamicObject cert : CERT_HELPER.query("personindexid", new QFilter[] {new QFilter("personindexid", "in", ids)})) {
            existIds.add(cert.getLong("personindexid"));
        }
        // After the holders are removed, ids holds only the persons who need a new certificate.
        // For example, {51, 52} with holder 51 leaves {52}.
        ids.removeAll(existIds);
        int free = freeCertCount();
        Map<String, String> data = new HashMap<>(16);
        // The check refuses only when more persons need a certificate than are free. With 52
        // needing one and 0 free, 1 > 0 gives FORBIDDEN. With nobody new, 0 > 0 is false, so
        // holders pass even when the licence grants none.
        if (ids.size() > free) {
            data.put("infoType", "FORBIDDEN");
            data.put("showMessage", "true");
            data.put("message", String.format(ResManager.loadKDString("人员资格证书不足：需要%d个，可用%d个。",
                    "PersonCertCommonHelper_0", "opmc-pmd-opplugin", new Object[0]), ids.size(), free));
        } else {
            data.put("infoType", "PASS");
            data.put("showMessage", "false");
        }
        Map<String, Object> result = new HashMap<>(16);
        // EXISTID is a list in query order, so a person with several certificate rows appears more
        // than once.
        result.put("EXISTID", existIds);
        result.put("DATA", data);
        return result;
    }

    /**
     * 按人员重新计算资格证书
     */
    public static void calPersonCertByPersonId(List<Long> personIds) {
        for (Long personId : new LinkedHashSet<>(personIds)) {
            // This filter goes by person id, whereas verifyCert and verifyCertCount key persons by
            // personindexid.
            QFilter enabled = new QFilter("person", "=", personId);
            enabled.and(new QFilter("archivesstatus", "=", "1"));
            enabled.and(new QFilter("billstatus", "!=", "D"));
            DynamicObject[] files = PERFFILE_HELPER.query("person", new QFilter[] {enabled});
            DynamicObject[] certs = CERT_HELPER.query("id", new QFilter[] {new QFilter("person", "=", personId)});
            // A person with no enabled, unabandoned file gives back only the first certificate row
            // found. A person with both a file and a certificate, or with neither, is left
            // unchanged.
            if (files.length == 0 && certs.length > 0) {
                CERT_HELPER.delete(new Object[] {certs[0].getPkValue()});
            } else if (files.length > 0 && certs.length == 0) {
                // The free count is recomputed for each person, so a certificate saved for one
                // person lowers the count for the next. A person skipped here gets no error, keeps
                // enabled files without a certificate, and the loop goes on to the next person.
                if (freeCertCount() <= 0) {
                    LOGGER.info("[cert]:calPersonCertByPersonId no free cert,personId={}", personId);
                    continue;
                }
                DynamicObject cert = new DynamicObject();
                // The certificate takes both the person reference and the personindexid from the
                // first matching file.
                cert.set("person", files[0].get("person"));
                cert.set("personindexid", files[0].getLong("person.personindexid"));
                CERT_HELPER.saveOne(cert);
            }
        }
    }

    private static int freeCertCount() {
        // Every certificate row counts against the licence total. Math.max keeps the result at 0
        // when there are more rows than the licence grants; for example, 1 row against a licence
        // of 0 gives 0, not -1.
        return Math.max(0, LicenseServiceHelper.getPersonCertCount() - CERT_HELPER.query("id", new QFilter[0]).length);
    }
}
