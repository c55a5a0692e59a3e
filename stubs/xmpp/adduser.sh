#!/usr/bin/env bash
# adduser.sh <user> <password>: creates (or resets) the account <user>@chat.example.
set -euo pipefail
source "$(dirname "$0")/env.sh"
prosodyctl --config "$XMPP_CONFIG" register "$1" chat.example "$2"
