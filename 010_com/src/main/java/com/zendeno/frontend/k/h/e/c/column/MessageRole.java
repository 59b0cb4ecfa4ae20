/*
 * Maps each agent chat role to what the message views show: a header used as display text, a
 * plural label used in count tooltips, and a themed icon. The icon is loaded once per constant
 * when the enum is initialized.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.agent.probe.data.ChatMessage.ChatRole;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.probes2.ProbeMessages;

public enum MessageRole {
   /**
    * The header and label texts are read from the bundle once, when the enum class is initialized.
    */
   OTHER(ChatRole.OTHER, ProbeMessages.getString("model.message.other.header"), ProbeMessages.getString("model.messages.other"), "model_message_other.svg"),
   USER(ChatRole.USER, ProbeMessages.getString("model.message.user.header"), ProbeMessages.getString("model.messages.user"), "model_message_user.svg"),
   ASSISTANT(ChatRole.ASSISTANT, ProbeMessages.getString("model.message.assistant.header"), ProbeMessages.getString("model.messages.assistant"), "model_message_assistant.svg"),
   SYSTEM(ChatRole.SYSTEM, ProbeMessages.getString("model.message.system.header"), ProbeMessages.getString("model.messages.system"), "model_message_system.svg"),
   TOOL(ChatRole.TOOL, ProbeMessages.getString("model.message.tool.header"), ProbeMessages.getString("model.messages.tool"), "model_message_tool.svg"),
   TEXT(ChatRole.TEXT, ProbeMessages.getString("model.message.text.header"), ProbeMessages.getString("model.messages.text"), "model_message_text.svg");

   private final ChatRole agentType;
   private final String header;
   private final String messagesLabel;
   private final ThemedSvgIcon icon;

   /**
    * Linear scan over the constants. A role with no matching constant throws
    * IllegalArgumentException carrying its name, and a null argument ends in a
    * NullPointerException from name().
    */
   public static MessageRole fromAgentType(ChatRole agentType) {
      for (MessageRole role : values()) {
         if (role.agentType == agentType) {
            return role;
         }
      }

      throw new IllegalArgumentException(agentType.name());
   }

   private MessageRole(ChatRole agentType, String header, String messagesLabel, String iconName) {
      this.agentType = agentType;
      this.header = header;
      this.messagesLabel = messagesLabel;
      this.icon = Dialogs.icon(iconName);
   }

   public ThemedSvgIcon getIcon() {
      return this.icon;
   }

   public String getMessagesLabel() {
      return this.messagesLabel;
   }

   /**
    * Showing the enum directly shows the header text.
    */
   @Override
   public String toString() {
      return this.header;
   }
}
