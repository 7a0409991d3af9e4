/*
 * Sets the bill status of the plugin's form from the loaded record. Unsaved records become
 * add-new. Saved records become editable when the form's audit setting is off. The view and model
 * are always read through the wrapped plugin at call time, so the processor holds no form state of
 * its own and reflects whatever record the view currently shows.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme.processor;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class WarnSchemeFormProcessor {

    private static final Log LOGGER = LogFactory.getLog(WarnSchemeFormProcessor.class);

    private final HRDataBaseEdit plugin;

    public WarnSchemeFormProcessor(HRDataBaseEdit plugin){
        this.plugin = plugin;
    }

    public void updateFormStatus(){
        String formId = getView().getModel().getDataEntityType().getName();
        IDataEntityProperty property = getModel().getProperty("status");
        // Only entities with a status property are touched; forms without one keep whatever status
        // they were opened in.
        if(null != property){
            LOGGER.info("HRBaseDataTplEdit getStatus:" + getView().getFormShowParameter().getStatus());
            LOGGER.info("HRBaseDataTplEdit getValue:" + getModel().getValue("status"));
            boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
            // Both branches cast the view to IBillView, so the plugin must sit on a bill form or
            // the cast throws ClassCastException.
            if(!bFromDb){
                // 新增页面
                ((IBillView) getView()).setBillStatus(BillOperationStatus.ADDNEW);
            }else{
                // 未开启审核时切换为编辑态
                if (!HRBaseDataConfigUtil.getAudit(formId)){
                    LOGGER.info("HRBaseDataTplEdit getAudit false:");
                    ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
                    ((BillShowParameter) getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
                }
            }
        }
    }

    public IFormView getView(){
        return plugin.getView();
    }

    public IDataModel getModel(){
        return plugin.getView().getModel();
    }

}
