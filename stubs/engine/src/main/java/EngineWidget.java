/* Stand-in for the game engine: one interface component with its server-set options (op mask) and dynamic children. */
import java.awt.Rectangle;
import java.util.Arrays;

import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetConfigNode;

final class EngineWidget implements Widget, WidgetConfigNode {
	private final client engine;
	private final int id;
	/** The component a dynamic child belongs to; null for a static component. */
	private final EngineWidget owner;
	private int type, parentId = -1, spriteId = -1, opacity, opMask;
	private String name = "", text = "";
	private String[] actions;
	private boolean hidden;
	private Rectangle bounds = new Rectangle();
	private Object[] onKeyListener;
	private EngineWidget[] children;

	EngineWidget(client engine, int id, EngineWidget owner) {
		this.engine = engine;
		this.id = id;
		this.owner = owner;
		if (owner != null) parentId = owner.id;
	}

	/** The dynamic child at the index, created if missing. */
	EngineWidget child(int index) {
		if (children == null || index >= children.length) children = children == null ? new EngineWidget[index + 1] : Arrays.copyOf(children, index + 1);
		if (children[index] == null) children[index] = new EngineWidget(engine, id, this);
		return children[index];
	}

	void setType(int type) {
		this.type = type;
	}

	void setParentId(int parentId) {
		this.parentId = parentId;
	}

	void setOpMask(int opMask) {
		this.opMask = opMask;
	}

	void setBounds(Rectangle bounds) {
		this.bounds = new Rectangle(bounds);
	}

	void setOnKeyListener(Object[] listener) {
		onKeyListener = listener;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getParentId() {
		return parentId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String[] getActions() {
		return actions;
	}

	@Override
	public void setAction(int index, String action) {
		if (actions == null || index >= actions.length) actions = actions == null ? new String[index + 1] : Arrays.copyOf(actions, index + 1);
		actions[index] = action;
	}

	/** Hidden itself, or under a hidden component (its owner, else the parent chain by id). */
	@Override
	public boolean isHidden() {
		Widget at = this;
		for (int depth = 0; at != null && depth < 64; depth++) {
			if (at.isSelfHidden()) return true;
			at = at instanceof EngineWidget widget && widget.owner != null ? widget.owner : at.getParentId() == -1 ? null : engine.getWidget(at.getParentId());
		}
		return false;
	}

	@Override
	public boolean isSelfHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public int getSpriteId() {
		return spriteId;
	}

	@Override
	public void setSpriteId(int spriteId) {
		this.spriteId = spriteId;
	}

	@Override
	public int getOpacity() {
		return opacity;
	}

	@Override
	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	@Override
	public Widget[] getChildren() {
		return children;
	}

	@Override
	public Widget getChild(int index) {
		return children != null && index >= 0 && index < children.length ? children[index] : null;
	}

	@Override
	public Rectangle getBounds() {
		return new Rectangle(bounds);
	}

	@Override
	public Object[] getOnKeyListener() {
		return onKeyListener;
	}

	@Override
	public int getOpMask() {
		return opMask;
	}
}
