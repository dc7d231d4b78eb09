/*
 * Builds the toolbar for a KvmTargetWindow. It creates push items and drop-down menus, and
 * registerWidget binds each widget to an action or entry taken from the session. Unless
 * toolbarOnly is set, it also adds a title strip that moves the shell when dragged. The
 * constructor does all the wiring: items come from createBarItem or createIconItem through
 * createToolItem, attachDropdown shows menus under their item, and buildTitleArea adds the title
 * label, the decoration buttons and a resize rule for the title spacer. Drag state is shared by
 * mouse-down, mouse-move and endDrag. Hover state is shared by the track adapter and the menu
 * listeners, so hover listeners get enter and exit calls that strictly alternate.
 */
package com.cydavik.kxusgui.toolbar;

import com.cydavik.kxusgui.toolbar.action.ButtonListener;
import com.cydavik.kxusgui.toolbar.action.TargetEntry;
import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.toolbar.item.TooltipToolItem;
import com.cydavik.kxusgui.toolbar.item.TooltipTracker;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import com.cydavik.kxusgui.res.ResourceLoader;
import nn.pp.common.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Toolbar shown at the top of a target window. It offers drop-down menus for
 * keyboard, mouse, power and view options and, unless only the toolbar is
 * requested, a title area with window decorations that lets the window be
 * dragged.
 *
 * <p>Hover-enter / hover-exit listeners are fanned out on the toolbar, title
 * area, title label, and decoration bar.
 */
public final class ConnectionToolbar {

    /**
     * Source of every action, menu entry, full-screen flag and the shell that this toolbar is
     * built into.
     */
    private final KvmTargetWindow session;
    private final ToolBar toolBar;
    /**
     * Passed to every TooltipToolItem made by createToolItem, so all items on both bars share one
     * tracker bound to the main toolbar.
     */
    private final TooltipTracker toolBarHelper;

    /**
     * Both cursors are created per instance and disposed by the toolbar's dispose listener; the
     * move cursor is shown while dragging and the arrow cursor restores the normal pointer when a
     * drag ends.
     */
    private final Cursor moveCursor;
    private final Cursor arrowCursor;

    /**
     * Title widgets and the decoration bar stay null when toolbarOnly is true, which is why
     * setTitle, collapse and the hover tracking loop check for null.
     */
    private Composite titleArea = null;
    private Label titleLabel = null;
    private ToolBar decorationBar;
    /**
     * Notified in insertion order; there is no way to remove a listener once added.
     */
    private List<ToolbarListener> hoverListeners = new ArrayList<ToolbarListener>();
    /**
     * True between a hoverEnter fan-out and the matching hoverExit fan-out, so repeated enter or
     * exit events across the tracked widgets fire each callback only once per transition.
     */
    private boolean hovered = false;
    /**
     * Set while a drop-down menu is visible so that leaving the toolbar to reach the menu does not
     * count as a hover exit; menuHidden sends that exit instead.
     */
    private boolean menuOpen = false;

    /**
     * Separator item that holds the title area; its width is recomputed on each toolbar resize so
     * the title fills the free space.
     */
    private ToolItem spacerItem;
    /**
     * Drag state: dragAnchor is the last cursor position in display coordinates and windowOrigin
     * the shell location matching it, both refreshed on every move.
     */
    private boolean dragging = false;
    private Point dragAnchor = new Point(0, 0);
    private Point windowOrigin = new Point(0, 0);

    // ---- Nested Types -------------------------------------------------------

    public static interface ToolbarListener {
        /**
         * Called when the pointer first enters any tracked widget while not already hovered;
         * hoverExit is called when it leaves with no menu open, or when a drop-down menu closes.
         */
        public void hoverEnter();
        public void hoverExit();
    }

    // ---- Constructors -------------------------------------------------------

    /**
     * Build the toolbar inside the given target window. When {@code toolbarOnly}
     * is {@code true}, the title / move area is omitted.
     */
    public ConnectionToolbar(KvmTargetWindow session, boolean toolbarOnly) {
        // The session must already own its shell, since the cursors, toolbar and menus are all
        // created against it here.
        this.session = session;

        final Shell shell = session.getShell();

        moveCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_SIZEALL);
        arrowCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_ARROW);

        // The order of the createBarItem calls below sets the left-to-right order of the items,
        // and the title area, when present, is added after them.
        toolBar = new ToolBar(shell, SWT.HORIZONTAL | SWT.RIGHT);
        toolBarHelper = new TooltipTracker(toolBar);

        // ===== Connection Settings =========================================

        {
            final ToolItem toolItem = createBarItem(
                    "toolbar_settings.png",
                    Messages.get("Connection"),
                    Messages.get("Connection Properties ..."));
            // Each item is registered with its action here; the dispose listener added by
            // registerWidget unregisters it again when the widget goes away.
            registerWidget(session.getConnectionPropertiesAction(), toolItem);
        }

        // ===== Keyboard (macro dropdown) ===================================

        {
            final ToolItem toolItem = createBarItem(
                    "toolbar_keyboard.png",
                    Messages.get("Keyboard"),
                    null);
            registerWidget(session.getKeyboardMenuAction(), toolItem);

            final Menu menu = new Menu(shell, SWT.POP_UP);
            // The macro menu is rebuilt on every click instead of once, so it shows whatever
            // entries the session returns at that moment.
            attachDropdown(toolItem, menu, () -> {
                // Rebuild macro entries each time the menu opens
                for (MenuItem item : menu.getItems()) {
                    item.dispose();
                }
                // separatorCount only marks whether an entry is the first one; no separator is
                // placed before the first entry.
                int separatorCount = 0;
                boolean needSeparator = false;
                for (TargetEntry entry : session.getSendKeyEntries()) {
                    separatorCount++;
                    if (separatorCount > 1) {
                        // A separator line goes between two entries whose isSeparator flags
                        // differ; with flags false, false, true, false, lines appear before the
                        // third and the fourth entry. Flagged entries still get their own push
                        // item.
                        if (entry.isSeparator() != needSeparator) {
                            new MenuItem(menu, SWT.SEPARATOR);
                        }
                    }
                    final MenuItem subItem = new MenuItem(menu, SWT.PUSH);
                    subItem.setText(entry.getLabel());
                    registerWidget(entry, subItem);
                    needSeparator = entry.isSeparator();
                }
            });
        }

        // ===== Mouse (cursor mode dropdown) ================================

        {
            final ToolItem toolItem = createBarItem(
                    "toolbar_mouse.png",
                    Messages.get("Mouse"),
                    null);
            registerWidget(session.getMouseMenuAction(), toolItem);

            final Menu menu = new Menu(shell, SWT.POP_UP);
            // The mouse, power and view menus have fixed contents, so they are filled once and
            // need no open callback.
            attachDropdown(toolItem, menu, null);

            {
                final MenuItem item = new MenuItem(menu, SWT.PUSH);
                item.setText(Messages.get("Synchronize Mouse"));
                // The same sync-mouse action is registered again later for a toolbar button, so
                // one action drives several widgets.
                registerWidget(session.getSyncMouseAction(), item);
            }
            {
                final MenuItem item = new MenuItem(menu, SWT.CHECK);
                item.setText(Messages.get("Single Mouse Cursor"));
                registerWidget(session.getSingleCursorAction(), item);
            }
            new MenuItem(menu, SWT.SEPARATOR);
            {
                final MenuItem item = new MenuItem(menu, SWT.RADIO);
                item.setText(Messages.get("Absolute"));
                // SWT groups consecutive RADIO items, so these three mouse modes are mutually
                // exclusive in the menu; the separator above keeps them apart from the check item.
                registerWidget(session.getAbsoluteMouseModeItem(), item);
            }
            {
                final MenuItem item = new MenuItem(menu, SWT.RADIO);
                item.setText(Messages.get("Automatic"));
                registerWidget(session.getAutomaticMouseModeItem(), item);
            }
            {
                final MenuItem item = new MenuItem(menu, SWT.RADIO);
                item.setText(Messages.get("Standard"));
                registerWidget(session.getStandardMouseModeItem(), item);
            }
        }

        // ===== Video Settings ==============================================

        {
            final ToolItem toolItem = createBarItem(
                    "toolbar_video.png",
                    Messages.get("Video"),
                    Messages.get("Video Settings ..."));
            registerWidget(session.getVideoSettingsAction(), toolItem);
        }

        // ===== USB Devices =================================================

        {
            final ToolItem toolItem = createBarItem(
                    "toolbar_usb.png",
                    Messages.get("USB"),
                    Messages.get("USB Devices ..."));
            registerWidget(session.getUsbDevicesAction(), toolItem);
        }

        // ===== Power (on/off dropdown) =====================================

        {
            final ToolItem toolItem = createBarItem(
                    "toolbar_power.png",
                    Messages.get("Power"),
                    Messages.get("Power Operations"));
            registerWidget(session.getPowerMenuAction(), toolItem);

            final Menu menu = new Menu(shell, SWT.POP_UP);
            attachDropdown(toolItem, menu, null);

            {
                final MenuItem item = new MenuItem(menu, SWT.PUSH);
                item.setText(Messages.get("Power On"));
                registerWidget(session.getPowerOnAction(), item);
            }
            {
                final MenuItem item = new MenuItem(menu, SWT.PUSH);
                item.setText(Messages.get("Power Off"));
                registerWidget(session.getPowerOffAction(), item);
            }
            {
                final MenuItem item = new MenuItem(menu, SWT.PUSH);
                item.setText(Messages.get("Power Cycle"));
                registerWidget(session.getPowerCycleAction(), item);
            }
        }

        // ===== View (scaling / window dropdown) ============================

        {
            final ToolItem toolItem = createBarItem(
                    "toolbar_view.png",
                    Messages.get("View"),
                    null);
            registerWidget(session.getViewMenuAction(), toolItem);

            final Menu menu = new Menu(shell, SWT.POP_UP);
            attachDropdown(toolItem, menu, null);

            {
                final MenuItem item = new MenuItem(menu, SWT.PUSH);
                item.setText(Messages.get("Fit window to Target"));
                registerWidget(session.getFitWindowAction(), item);
            }
            {
                final MenuItem item = new MenuItem(menu, SWT.CHECK);
                item.setText(Messages.get("Scale Video"));
                registerWidget(session.getScaleVideoAction(), item);
            }
            {
                final MenuItem item = new MenuItem(menu, SWT.CHECK);
                item.setText(Messages.get("Show Window Decorations"));
                // Full-screen and fit-window actions are each also bound to toolbar buttons, and
                // full-screen is bound once more to a decoration button.
                registerWidget(session.getDecorationsAction(), item);
            }
            {
                final MenuItem item = new MenuItem(menu, SWT.CHECK);
                item.setText(Messages.get("Full-Screen Mode"));
                registerWidget(session.getFullScreenAction(), item);
            }
        }

        // ===== Switch to Target (only with DEBUG_SWITCH=1) =================

        if ("1".equals(System.getenv("DEBUG_SWITCH"))) {
            final ToolItem toolItem = createBarItem(
                    "toolbar_switch.png",
                    Messages.get("Switch"),
                    Messages.get("Switch to target ..."));
            registerWidget(session.getSwitchTargetAction(), toolItem);
        }

        // ===== Separator ===================================================

        new ToolItem(toolBar, SWT.SEPARATOR);

        // ===== Synchronize Mouse ===========================================

        {
            final ToolItem toolItem = createBarItem(
                    "toolbar_mousesync.png",
                    Messages.get("Synchronize Mouse"),
                    null);
            registerWidget(session.getSyncMouseAction(), toolItem);
        }

        // ===== Auto-sense Video ============================================

        {
            final ToolItem toolItem = createBarItem(
                    "toolbar_autosense.png",
                    Messages.get("Auto-sense Video"),
                    null);
            registerWidget(session.getAutoSenseAction(), toolItem);
        }

        // ===== Send Ctrl-Alt-Del ===========================================

        {
            // The Ctrl-Alt-Del button takes its label from the entry itself, so the entry must be
            // non-null here.
            final TargetEntry action = session.getCtrlAltDelEntry();
            final ToolItem toolItem = createBarItem(
                    "toolbar_ctrl_alt_del.png",
                    action.getLabel(),
                    null);
            registerWidget(action, toolItem);
        }

        // ===== Full-Screen Mode ============================================

        {
            final ToolItem toolItem;
            // Icon and tooltip are chosen once, from the full-screen state at construction time;
            // these two strings are not passed through Messages.
            if (session.isFullScreen()) {
                toolItem = createBarItem(
                        "toolbar_restore.png",
                        "Restore Window",
                        null);
            } else {
                toolItem = createBarItem(
                        "toolbar_fullscreen.png",
                        "Full-Screen Mode",
                        null);
            }
            registerWidget(session.getFullScreenAction(), toolItem);
        }

        // ===== Fit Window to Target ========================================

        {
            final ToolItem toolItem = createBarItem(
                    "toolbar_magfit.png",
                    Messages.get("Fit window to Target"),
                    null);
            registerWidget(session.getFitWindowAction(), toolItem);
        }

        // ===== Title / Move Area ===========================================

        if (!toolbarOnly) {
            // buildTitleArea must run before the listeners below, because it creates the titleArea
            // and titleLabel they are added to.
            buildTitleArea();

            final MouseAdapter titleBarListener = new MouseAdapter() {
                @Override
                public final void mouseDown(final MouseEvent e) {
                    // Dragging is refused in full-screen mode; otherwise the press records the
                    // cursor in display coordinates and the shell origin so moves can be applied
                    // as deltas.
                    if (!session.isFullScreen()) {
                        dragging = true;
                        dragAnchor = shell
                                .getDisplay()
                                .getCursorLocation();
                        windowOrigin = shell.getLocation();
                        if (!toolBar.isDisposed()) {
                            toolBar.setCursor(moveCursor);
                        }
                    }
                }

                @Override
                public final void mouseUp(final MouseEvent e) {
                    endDrag();
                }
            };

            final MouseMoveListener dragListener =
                KvmUtils.createMouseMoveListener(e -> {
                    // Each move applies only the delta since the previous event and then advances
                    // both points; with anchor (100,50), origin (200,200) and cursor (110,45), the
                    // shell moves to (210,195).
                    if (dragging) {
                        final Display display =
                            shell.getDisplay();
                        final Point cursorLoc =
                            display.getCursorLocation();
                        final int dx =
                            cursorLoc.x - dragAnchor.x;
                        final int dy =
                            cursorLoc.y - dragAnchor.y;
                        final Point newOrigin = new Point(
                            windowOrigin.x + dx,
                            windowOrigin.y + dy
                        );
                        shell.setLocation(newOrigin);
                        windowOrigin = newOrigin;
                        dragAnchor = cursorLoc;
                    }
                });

            // Ends a drag when the pointer leaves the title area, the label or the whole toolbar,
            // so a fast move off the strip cannot leave the window following the pointer.
            final MouseTrackListener endDragListener =
                KvmUtils.createMouseExitListener(
                    e -> endDrag()
                );

            titleArea.addMouseListener(titleBarListener);
            titleLabel.addMouseListener(titleBarListener);
            titleArea.addMouseMoveListener(dragListener);
            titleLabel.addMouseMoveListener(dragListener);
            titleArea.addMouseTrackListener(endDragListener);
            titleLabel.addMouseTrackListener(endDragListener);
            toolBar.addMouseTrackListener(endDragListener);
            // Deactivating the shell also ends a drag, because a mouse-up released elsewhere would
            // not reach these widgets.
            shell.addShellListener(
                KvmUtils.createShellDeactivatedListener(
                    e -> endDrag()
                )
            );
        }

        // ===== Dispose listener ============================================

        toolBar.addDisposeListener(e -> {
            // The cursors are owned by this instance and are released with the toolbar, which is
            // also why endDrag checks isDisposed before setting a cursor.
            moveCursor.dispose();
            arrowCursor.dispose();
        });

        // ===== Hover tracking ==============================================

        {
            final MouseTrackAdapter trackAdapter = new MouseTrackAdapter() {

                @Override
                public final void mouseExit(final MouseEvent e) {
                    // Exits are ignored while a menu is open, since opening a drop-down moves the
                    // pointer off the bar; menuHidden sends the exit instead.
                    if (!menuOpen) {
                        if (hovered) {
                            for (
                                final ToolbarListener l :
                                hoverListeners
                            ) {
                                l.hoverExit();
                            }
                        }
                        hovered = false;
                    }
                }

                @Override
                public final void mouseEnter(final MouseEvent e) {
                    // Entering any tracked widget clears menuOpen, so a stale flag after a menu
                    // closes cannot block later exit events.
                    menuOpen = false;
                    if (!hovered) {
                        for (
                            final ToolbarListener l :
                            hoverListeners
                        ) {
                            l.hoverEnter();
                        }
                    }
                    hovered = true;
                }
            };

            // titleArea, titleLabel and decorationBar are null in toolbar-only mode and are
            // skipped by the null check below.
            final Control[] trackedWidgets = {
                toolBar, titleArea, titleLabel, decorationBar
            };
            for (final Control widget : trackedWidgets) {
                if (widget != null) {
                    widget.addMouseTrackListener(trackAdapter);
                }
            }
        }

        // ===== Layout ======================================================

        toolBar.pack();
    }

    // ---- Private Methods ----------------------------------------------------

    /**
     * Create a tool item with an icon loaded from resources. The tooltip is
     * the given tooltip text or, when that is empty, the display text.
     */
    private ToolItem createToolItem(
        final ToolBar parent,
        final int style,
        final String iconPath,
        final String displayText,
        final String tooltipText
    ) {
        // Every item is a TooltipToolItem tied to toolBarHelper, including those placed on the
        // decoration bar.
        final ToolItem toolItem =
            new TooltipToolItem(parent, toolBarHelper, style);

        // The image is loaded from resources for this display and disposed together with its item;
        // if the loader returns null, the item is left without an image.
        if (!StreamReader.isEmpty(iconPath)) {
            final Image image =
                ResourceLoader.loadImage(
                    session.getShell().getDisplay(),
                    iconPath
                );
            if (image != null) {
                toolItem.setImage(image);
                toolItem.addDisposeListener(e -> image.dispose());
            }
        }

        // The tooltip falls back to the display text when StreamReader.isEmpty rejects
        // tooltipText; with both rejected, no tooltip is set. The display text is never shown as
        // item text.
        if (!StreamReader.isEmpty(tooltipText)) {
            toolItem.setToolTipText(tooltipText);
        } else if (!StreamReader.isEmpty(displayText)) {
            toolItem.setToolTipText(displayText);
        }

        return toolItem;
    }

    /**
     * Adds a push item to the main toolbar.
     */
    private ToolItem createBarItem(
        final String iconPath,
        final String displayText,
        final String tooltipText
    ) {
        return createToolItem(
            toolBar,
            SWT.PUSH,
            iconPath,
            displayText,
            tooltipText
        );
    }

    /**
     * Push item with an icon only, no tooltip; used for the decoration buttons.
     */
    private ToolItem createIconItem(
        final ToolBar parent,
        final String iconPath
    ) {
        return createToolItem(parent, SWT.PUSH, iconPath, null, null);
    }

    /**
     * Attach a dropdown {@link Menu} to a tool item. Clicking the item shows
     * the menu below the item.
     */
    private void attachDropdown(
        final ToolItem toolItem,
        final Menu menu,
        final Runnable onOpen
    ) {
        // On each click the optional onOpen callback runs first, so a rebuilt menu is complete
        // before it is placed and shown.
        toolItem.addListener(SWT.Selection, e -> {
            if (onOpen != null) {
                onOpen.run();
            }
            final Rectangle b = toolItem.getBounds();
            // The menu's top-left is set to the item's bottom-left, converted from toolbar to
            // display coordinates; an item at x=40, y=0, height 24 puts the menu at toolbar point
            // (40,24).
            menu.setLocation(
                toolBar.toDisplay(b.x, b.y + b.height)
            );
            menu.setVisible(true);
        });
        // One MenuListener for the menu's whole life, added once with the dropdown.
        menu.addMenuListener(new MenuListener() {
            @Override
            public final void menuShown(final MenuEvent e) {
                menuOpen = true;
            }
            @Override
            public final void menuHidden(final MenuEvent e) {
                // Closing the menu ends the hover if one was active, because the mouseExit that
                // happened while the menu was open was ignored.
                menuOpen = false;
                if (hovered) {
                    for (final ToolbarListener l : hoverListeners) {
                        l.hoverExit();
                    }
                }
                hovered = false;
            }
        });
    }

    /**
     * Register a widget with the given {@link ButtonListener} and add a
     * dispose listener that unregisters it.
     */
    private static void registerWidget(
        final ButtonListener action,
        final Widget widget
    ) {
        // register and unregister are paired, so the action never holds a widget after it has been
        // disposed; one action may hold several widgets at once.
        action.register(widget);
        widget.addDisposeListener(e -> action.unregister(widget));
    }

    private void buildTitleArea() {
        // The title area is hosted in a separator item through setControl, which lets its width be
        // set directly by the resize rule below.
        spacerItem = new ToolItem(toolBar, SWT.SEPARATOR);

        titleArea = new Composite(toolBar, SWT.NONE);
        spacerItem.setControl(titleArea);
        final GridLayout gridLayout = KvmUtils.createGridLayoutWithMargins(1, 0, 0, 0);
        // The margins are set after the layout helper runs, so they override whatever top and left
        // margins it produced.
        gridLayout.marginTop = 8;
        gridLayout.marginLeft = 20;
        titleArea.setLayout(gridLayout);

        titleLabel = new Label(titleArea, SWT.NONE);
        titleLabel.setLayoutData(KvmUtils.createFillGridData());

        // Only the first FontData entry is used: height 11, bold. The new font belongs to this
        // label and is disposed with it.
        final FontData[] fontData = titleLabel.getFont().getFontData();
        fontData[0].setHeight(11);
        fontData[0].setStyle(SWT.BOLD);
        final Font font = new Font(toolBar.getShell().getDisplay(), fontData[0]);
        titleLabel.setFont(font);
        titleLabel.addDisposeListener(e -> font.dispose());

        // Minimize, restore or maximize, and close buttons live on their own toolbar nested inside
        // the main one, so they stay grouped at the right end.
        decorationBar = new ToolBar(toolBar, SWT.HORIZONTAL | SWT.RIGHT);

        // Minimize
        {
            final ToolItem toolItem = createIconItem(
                    decorationBar,
                    "toolbar_decorations_minimize.png");
            registerWidget(session.getMinimizeAction(), toolItem);
        }

        // Restore / maximize, depending on the current full-screen state
        {
            // As with the main full-screen button, the icon reflects the state only at build time,
            // while the action is the same full-screen action.
            final String label = session.isFullScreen()
                    ? "toolbar_decorations_restore.png"
                    : "toolbar_decorations_maximize.png";
            final ToolItem toolItem = createIconItem(decorationBar, label);
            registerWidget(session.getFullScreenAction(), toolItem);
        }

        // Close
        {
            final ToolItem toolItem = createIconItem(
                    decorationBar,
                    "toolbar_decorations_close.png");
            registerWidget(session.getCloseAction(), toolItem);
        }

        final ToolItem decorationItem = new ToolItem(toolBar, SWT.SEPARATOR);
        decorationItem.setControl(decorationBar);
        // The hosting separator is set to the nested bar's preferred width, otherwise it would not
        // be wide enough to show all three buttons.
        decorationItem.setWidth(decorationBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);

        // Packing first gives real item widths. availWidth is the bar's width beyond its items,
        // and fixedWidth is the width of every item except the spacer.
        toolBar.pack();
        int totalWidth = 0;
        for (final ToolItem tb : toolBar.getItems()) {
            totalWidth += tb.getWidth();
        }
        final int availWidth = toolBar.getSize().x - totalWidth;
        final int fixedWidth = totalWidth - spacerItem.getWidth();

        // The title spacer takes whatever width the other items leave free
        toolBar.addListener(SWT.Resize, e -> {
            final int barWidth = toolBar.getSize().x;
            // Example: packed bar 500 with items totaling 490 gives availWidth 10, and with spacer
            // 100, fixedWidth 390; resizing the bar to 800 sets the spacer to 800 - 390 - 10 =
            // 400.
            final int newWidth = barWidth - fixedWidth - availWidth;
            spacerItem.setWidth(newWidth);
        });
    }

    // ---- Methods ------------------------------------------------------------

    public final void collapse() {
        // Shrinks the title spacer to 1 pixel; the next toolbar resize restores its computed
        // width. In toolbar-only mode there is no spacer and nothing happens.
        if (spacerItem != null) {
            spacerItem.setWidth(1);
        }
    }

    /**
     * Safe to call when no drag is active; it only clears the flag and resets the cursor, and
     * skips the cursor if the toolbar is already disposed.
     */
    private void endDrag() {
        dragging = false;
        if (!toolBar.isDisposed()) {
            toolBar.setCursor(arrowCursor);
        }
    }

    /**
     * Listeners are only notified on later hover changes; there is no call for a hover already in
     * progress.
     */
    public final void addHoverListener(final ToolbarListener listener) {
        hoverListeners.add(listener);
    }

    public final Rectangle getClientArea() {
        return toolBar.getClientArea();
    }

    public final Control getToolBar() {
        return toolBar;
    }

    public final void setTitle(final String title) {
        // Has no effect in toolbar-only mode, where no title label exists.
        if (titleLabel != null) {
            titleLabel.setText(title);
        }
    }
}
