/*
 * Turns a Message tree into one string, taking each message's own text from a string resource
 * formatted with its args, or from its plain text.
 */
package unnamed;

import android.content.Context;

public class MessageResolver {

	protected Context context;

	public MessageResolver(Context context) {
		this.context = Preconditions.requireNonNull(context);
	}

	/**
	 * Извлечение строки из сообщения.
	 * Рекурсивно обходит дочерние сообщения и строит итоговую строчку
	 * @param message Сообщение
	 * @return Строковое преставление сообщения
	 */
	public String resolve(Message message) {
		String result = null;
		if(message != null) {
			if(message.getResourceId() != -1) {
				result = context.getResources().getString(message.getResourceId());
				if(message.getArgs() != null) {
					result = String.format(result, message.getArgs());
				}
			} else {
				result = message.getText();
			}

			if(!CollectionUtils.isEmpty(message.getChildren())) {
				StringBuilder builder = new StringBuilder(result);
				for (Message child : message.getChildren()) {
					String childrenMessage = resolve(child);
					// Children are appended recursively in iteration order with no separator, and
					// a child that resolves to null is skipped, so "Error: " with child "disk
					// full" gives "Error: disk full".
					if(childrenMessage != null) {
						builder.append(childrenMessage);
					}
				}
				result = builder.toString();
			}
		}
		return result;
	}
}
