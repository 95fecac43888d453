/*
 * Adds a validator to an import operation on performance files that reports problems found earlier
 * and checks the performance person group. Earlier results arrive as a JSON map in the
 * validateResult option variable, keyed by file id as a string, with "depempEmpty" or
 * "depempMulti" as the value. The map is parsed once, when the validators are added, and read for
 * each entity. Every entity must also have a pmdperson whose bussinessfield.id equals 105010.
 */
package kd.opmc.pmd.opplugin.web;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @describe 读取操作参数中序列化的导入校验结果，对导入的档案进行校验
 */
public class PerffileImportValidateOp extends HRDataBaseOp {

	private static Log log = LogFactory.getLog(PerffileImportValidateOp.class);
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		final OperateOption option = this.getOption();
		final String validateResultStr = option.getVariableValue("validateResult", "");
		final Map validateResultMap = new HashMap(16);
		// With no validateResult variable the map stays empty and only the pmdperson checks run.
		if (HRStringUtils.isNotEmpty(validateResultStr)) {
			validateResultMap.putAll(SerializationUtils.fromJsonString(validateResultStr, Map.class));
		}
		// 添加校验器
		args.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				final ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					if (!HRStringUtils.isEmpty(validateResultStr)) {
						// 按档案id获取校验结果
						final String validResult = (String) validateResultMap.get(dataEntity.getDataEntity().getString("id"));
						if (HRStringUtils.equals(validResult, "depempEmpty")) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("没有关联到有效的组织人。", "PerffileImportValidateOp_0", "opmc-pmd-opplugin", new Object[0]));
						}
						if (HRStringUtils.equals(validResult, "depempMulti")) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("关联的“组织人”不唯一。", "PerffileImportValidateOp_1", "opmc-pmd-opplugin", new Object[0]));
						}
					}

					// These checks run even when an import error was already added, so one entity
					// can collect several messages.
					DynamicObject pmdPersonDy = dataEntity.getDataEntity().getDynamicObject("pmdperson");
					if(HRObjectUtils.isEmpty(pmdPersonDy)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“绩效人员组”。",
								"PerffileImportValidateOp_2",
								"opmc-pmd-opplugin", new Object[0]));
					}else{
						long bussinessfieldId = pmdPersonDy.getLong("bussinessfield.id");
						// Any bussinessfield id other than exactly 105010 adds an error.
						if(bussinessfieldId != 105010L){
							this.addErrorMessage(dataEntity, ResManager.loadKDString("绩效人员组的业务类型不属于绩效管理。",
									"PerffileImportValidateOp_3",
									"opmc-pmd-opplugin", new Object[0]));
						}
					}
				}
			}
		});
	}

}
