package unnamed;

import java.util.ArrayList;
import java.util.Collection;

public class Message {

	/** Каждый мессадж может быть представлен, как цепочка связанных сообщений */
	protected Collection<Message> children = new ArrayList<>();
	/** Идентификатор ресурса - текста сообщения. -1 если сообщение задано текстом */
	protected int resourceId = -1;
	/** Текст сообщения */
	protected String text = null;
	/** Аргументы, если текст сообщения шаблонизирован */
	protected Object[] args = null;

	/**
	 * Конструктор для текстового сообщения, которое скорее всего хранится как ресурс
	 * @param resourceId Идентификатор ресурса
	 * @param args Аргументы, если ресурс шаблонизирован
	 */
	public Message(int resourceId, Object... args) {
		this.resourceId = resourceId;
		this.args = args;
	}

	public String getText() {
		return text;
	}

	public int getResourceId() {
		return resourceId;
	}

	public Object[] getArgs() {
		return args;
	}

	public Collection<Message> getChildren() {
		return children;
	}

	protected boolean hasResourceId() {
		return resourceId != -1;
	}

	/**
	 * Equality ignores children and compares only the field chosen by hasResourceId: the resource
	 * id plus args, or the text alone.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (obj != this) {
			if (obj != null
					&& obj.getClass() == getClass()
					&& (((Message) obj).hasResourceId() == hasResourceId())) {
				if (hasResourceId()) {
					Message message = (Message) obj;
					// Args are compared as an unordered set of equal size, so (R, 1, 2) equals (R,
					// 2, 1).
					result = message.getResourceId() == getResourceId()
							&& ObjectUtils.sameElements(message.getArgs(), args);
				} else {
					Message message = (Message) obj;
					result = ObjectUtils.equal(message.getText(), getText());
				}
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Mixes resourceId and non-blank text only; args and children do not affect the hash.
	 */
	@Override
	public int hashCode() {
		int result = resourceId * 31;
		if (!StringUtils.isBlank(text)) {
			result = result * 31 + text.hashCode();
		}
		return result;
	}
}
