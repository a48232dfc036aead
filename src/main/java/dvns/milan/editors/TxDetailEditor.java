/*
 * Connects the table editor to TxDetailDialog: an existing row opens with its data, and a new row
 * opens a blank TxDetail in editable mode.
 */
package dvns.milan.editors;

import dvns.gui.table.TableObjectEditor;
import dvns.milan.data.TxDetail;

import java.util.List;

import javax.swing.JDialog;

public class TxDetailEditor extends TableObjectEditor<TxDetail>
{
	public TxDetailEditor (boolean hasX, List<String> alNew)
	{
		super(TxDetail.class, hasX, alNew);
	}

	@Override
	protected TxDetail showDialog (JDialog parent, TxDetail data, boolean rw)
	{
		return(TxDetailDialog.showDialog(parent, data, rw));
	}

	@Override
	protected TxDetail showDialog (JDialog parent)
	{
		return(TxDetailDialog.showDialog(parent, new TxDetail(), true));
	}
}
