#!/bin/sh
# Starts chromedriver as an unprivileged user when run as root: Chromium refuses to run as root
# without --no-sandbox, which new ChromeDriver() does not pass.
if [ "$(id -u)" = 0 ]; then exec runuser -u nobody -- /usr/bin/chromedriver "$@"; fi
exec /usr/bin/chromedriver "$@"
