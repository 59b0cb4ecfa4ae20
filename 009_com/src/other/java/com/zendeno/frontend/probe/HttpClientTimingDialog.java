/*
 * Dialog that lets the user pick an HttpClientTiming from all its values below an explanatory
 * text. The caller presets the choice with setTiming, shows the dialog, and reads the result back
 * with getTiming.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.OptionSelector;
import com.zendeno.agent.probe.url.http.HttpClientTiming;
import com.zendeno.frontend.ui.base.BaseDialog;
import com.zendeno.model.ProbeType;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HttpClientTimingDialog extends BaseDialog {
   /**
    * Assigned only in createContent, so getTiming and setTiming need createContent to have run
    * first, otherwise they throw NullPointerException.
    */
   private OptionSelector<HttpClientTiming> timingSelector;

   public HttpClientTimingDialog(DetailView frontend) {
      super(frontend.getOwnerFrame());
      this.initDialog();
   }

   public HttpClientTiming getTiming() {
      return this.timingSelector.getSelected();
   }

   public void setTiming(HttpClientTiming timing) {
      this.timingSelector.setSelected(timing);
   }

   @Override
   protected int getDialogWidth() {
      return 500;
   }

   @Override
   protected int getDialogHeight() {
      return -1;
   }

   @Override
   protected JComponent createContent() {
      this.timingSelector = new OptionSelector<>(HttpClientTiming.values());
      // MigLayout with no insets, a single growing column and a wrap after each component; "wrap
      // para" leaves a paragraph gap below the label.
      JPanel content = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
      // The {0} placeholder in the text is filled with ProbeType.HTTP_CLIENT.toString().
      MultiLineLabel label = new MultiLineLabel(ProbeMessages.getTemplate("http.probe.timing.info", "The timing calculation mode for the {0} probe can be changed during a running profiling session. The probe data will be reset when you change the timing and recording is active.").fill(ProbeType.HTTP_CLIENT.toString()));
      content.add(label, "growx, wrap para");
      this.timingSelector.addTo(content);
      return content;
   }

   @Override
   protected String getDialogTitle() {
      return ProbeMessages.getString("change.http.timing.title");
   }
}
