package com.report.doc;

import com.hg.swing.ComboBox;
import com.hg.swing.IconItem;
import com.hg.swing.IconItemRenderer;
import com.hg.swing.ValueItem;
import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.util.Messages;


public class BarcodeDialog extends EditTextDialog {

    private ComboBox typeCombo = buildTypeCombo();

    private BarcodeData record;

    /**
     * Each call builds a new editable combo with every barcode type. Only QRCode gets its own
     * icon. Index 1 makes Code128 the default.
     */
    public static ComboBox buildTypeCombo() {
        String[] names = "Code39,Code128,QRCode,PDF417,2of7,3of9,Bookland,Codabar,Code128A,Code128B,Code128C,EAN128,EAN13,GlobalTradeItemNumber,Int2of5,Monarch,NW7,PostNet,RandomWeightUPCA,SCC14ShippingCode,ShipmentIdentificationNumber,SSCC18,Std2of5,UCC128,UPCA,USD3,USD4,USPS".split(",");
        ComboBox combo = new ComboBox();
        combo.setEditable(true);

        for (int i = 0; i < names.length; i++) {
            combo.addItem(new IconItem(names[i], names[i], Resource.getIcon(names[i].equals("QRCode") ? "barcode" : "barcode2")));
        }
        combo.setRenderer(new IconItemRenderer());
        combo.setSelectedIndex(1);

        return combo;
    }

    public BarcodeDialog(Application app) {
        super(app);
        // Here the combo is made non-editable, so only listed types can be chosen.
        typeCombo.setEditable(false);

        ToolBarUtil.configure(toolBar);
        toolBar.add(typeCombo);

        setTitle(Messages.get("swing.Edit"));
    }

    public void loadRecord(BarcodeData doc) {
        record = doc;
        String type = (String)doc.getProperty("type");
        // Selection depends on a ValueItem built from the stored type matching one of the IconItem
        // entries; a type not in the list leaves the current selection.
        typeCombo.setSelectedItem(new ValueItem(type, type));
        editor.setText((String)doc.getProperty("value"));
        // Fields are filled before showing so the dialog opens with the record's values.
        setVisible(true);
    }

    /**
     * Requires loadRecord to have run, since record is set only there. The type is stored as the
     * selected item's value.
     */
    protected void onOk() {
        record.setAttribute("value", editor.getText());
        record.setAttribute("type", typeCombo.getValue());
        super.onOk();
    }

    
}
