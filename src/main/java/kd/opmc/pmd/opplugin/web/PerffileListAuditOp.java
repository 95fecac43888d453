/*
 * Audits performance files selected from a list. PersonCertValidator blocks files whose person
 * fails the certificate checks. When the transaction ends, every non-current row whose boid equals
 * a selected file id and whose billstatus is not "C" is moved to "C" and saved. Certificates are
 * then recalculated for the people of all selected rows.
 */
package kd.opmc.pmd.opplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;
import kd.opmc.pmd.business.file.PersonCertCommonHelper;
import kd.opmc.pmd.opplugin.validator.PersonCertValidator;

public class PerffileListAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // person is needed for the person.id read at the end; the validator also reads
        // person.personindexid through it.
        fieldKeys.add("bsled");
        fieldKeys.add("person");
        fieldKeys.add("archivesstatus");
        fieldKeys.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new PersonCertValidator());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
	    DynamicObject[] selectedRows = args.getDataEntities();
	    // With no selected rows there is nothing to move and no one to recalculate.
	    if(ArrayUtils.isEmpty(selectedRows)) {
	        return;
        }
	    List<Long> fileIds = Arrays.stream(selectedRows).map(dy ->dy.getLong("id")).collect(Collectors.toList());
        // Selected ids are matched against boid, e.g. selecting file 100 picks up the other rows
        // whose boid is 100; the current row itself is excluded by the version filter.
        QFilter boIdFilter = new QFilter("boid", "in", fileIds);
        QFilter statusFilter = new QFilter("billstatus", "!=", "C");
		QFilter versionFilter = new QFilter("iscurrentversion", "!=", "1");
		PerffileDomainService perffileDomainService = new PerffileDomainService();
		// Only billstatus is loaded, as it is the only field changed before saving.
		DynamicObject[] perffiles = perffileDomainService.query("billstatus", new QFilter[]{boIdFilter, statusFilter, versionFilter} );
		// 开始单据状态流转
		for (DynamicObject perffile : perffiles) {
			perffile.set("billstatus", "C");
		}
		DynamicObjectCollection fileDyns = new DynamicObjectCollection();
		// The array is copied into a DynamicObjectCollection for save; an empty query result is
		// saved as an empty collection.
		fileDyns.addAll(Arrays.stream(perffiles).collect(Collectors.toList()));
        perffileDomainService.save(fileDyns);

        // Recalculation uses the selected rows, not the rows just moved to "C", so each selected
        // person is recalculated once per selected file.
        List<Long> pIds = Arrays.stream(selectedRows).map(dy ->dy.getLong("person.id")).collect(Collectors.toList());
        PersonCertCommonHelper.calPersonCertByPersonId(pIds);

    }

}
