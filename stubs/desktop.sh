#!/usr/bin/env bash
# Stand-in desktop for trying the printing server here: a virtual display (Xvfb) with a window manager
# (openbox) and a system tray (trayer), CUPS with two cups-pdf queues, PDF (the default) and PDF2, that print into ~/PDF, and a browser.
# Needs Debian's xvfb, openbox, trayer, cups, cups-bsd, printer-driver-cups-pdf, gvfs, gvfs-backends and dbus-x11. Use: source stubs/desktop.sh
export DISPLAY=${DISPLAY:-:99}
pgrep -x Xvfb >/dev/null || { Xvfb "$DISPLAY" -screen 0 1280x800x24 >/dev/null 2>&1 & sleep 2; }
pgrep -x openbox >/dev/null || { openbox >/dev/null 2>&1 & sleep 1; }
pgrep -x trayer >/dev/null || { trayer --edge top --align right --widthtype pixel --width 64 >/dev/null 2>&1 & sleep 1; }
pgrep -x cupsd >/dev/null || { cupsd; sleep 2; }
for queue in PDF PDF2; do
    lpstat -p "$queue" >/dev/null 2>&1 || lpadmin -p "$queue" -v cups-pdf:/ -E -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
done
lpadmin -d PDF
# The stand-in browser (stubs/browser) as the desktop's handler for web addresses, which AWT opens through
# GIO: that needs a session bus and Debian's gvfs, gvfs-backends and dbus-x11.
[ -n "${DBUS_SESSION_BUS_ADDRESS:-}" ] || eval "$(dbus-launch --sh-syntax)"
mkdir -p "$HOME/.local/share/applications" "$HOME/.config"
printf '[Desktop Entry]\nType=Application\nName=Stub browser\nExec=%s %%u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;\n' \
    "$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/browser" > "$HOME/.local/share/applications/stub-browser.desktop"
printf '[Default Applications]\nx-scheme-handler/http=stub-browser.desktop\nx-scheme-handler/https=stub-browser.desktop\n' > "$HOME/.config/mimeapps.list"
