package com.zendeno.frontend.k.h.e.c.column;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.agent.probe.data.ChatMessage.ChatRole;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.views.probes.Messages;

/**
 * Maps each agent chat role to a header, a plural label and an icon. All icons are loaded once,
 * when the enum class initializes.
 */
public enum MessageRole {
   OTHER(ChatRole.OTHER, Messages.get("model.message.other.header"), Messages.get("model.messages.other"), "model_message_other.svg"),
   USER(ChatRole.USER, Messages.get("model.message.user.header"), Messages.get("model.messages.user"), "model_message_user.svg"),
   ASSISTANT(ChatRole.ASSISTANT, Messages.get("model.message.assistant.header"), Messages.get("model.messages.assistant"), "model_message_assistant.svg"),
   SYSTEM(ChatRole.SYSTEM, Messages.get("model.message.system.header"), Messages.get("model.messages.system"), "model_message_system.svg"),
   TOOL(ChatRole.TOOL, Messages.get("model.message.tool.header"), Messages.get("model.messages.tool"), "model_message_tool.svg"),
   TEXT(ChatRole.TEXT, Messages.get("model.message.text.header"), Messages.get("model.messages.text"), "model_message_text.svg");

   private final ChatRole agentType;
   private final String header;
   private final String messagesLabel;
   private final ThemedSvgIcon icon;

   /**
    * Linear search over the constants. An unmapped role throws IllegalArgumentException with its
    * name, and a null role throws NullPointerException from name().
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
    * Returns the header, so wherever the role is printed the header appears.
    */
   @Override
   public String toString() {
      return this.header;
   }
}
