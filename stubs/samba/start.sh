#!/bin/bash
# Starts Debian's real Samba server (smbd) on 127.0.0.1 port 445, serving a photo folder as \\127.0.0.1\photos
# to one user with a password (the app's SMB server; config from smb.conf.in). Run as root.
# Usage: stubs/samba/start.sh <photo folder> <user> <password> <workdir>
# Prints smbd's PID once it listens (also written to <workdir>/smbd.pid); stop it with: kill <PID>
# smbd runs in its own session: on exit it signals its whole process group, which must not be the caller's.
set -e
photos=$(realpath "$1"); user=$2; password=$3
mkdir -p "$4" && work=$(realpath "$4")
mkdir -p "$work/private" "$work/lock" "$work/state" "$work/cache" "$work/pid" "$work/ncalrpc"
sed -e "s|@WORK@|$work|g" -e "s|@PHOTOS@|$photos|g" -e "s|@USER@|$user|g" "$(dirname "$0")/smb.conf.in" > "$work/smb.conf"
id -u "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$work/smb.conf" -a -s "$user" >/dev/null
setsid smbd --foreground --no-process-group --debug-stdout -d 1 --configfile="$work/smb.conf" </dev/null >"$work/smbd.log" 2>&1 &
pid=$!
echo $pid > "$work/smbd.pid"
for i in $(seq 100); do
    if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then
        echo $pid
        exit 0
    fi
    kill -0 $pid 2>/dev/null || break
    sleep 0.1
done
cat "$work/smbd.log" >&2
kill $pid 2>/dev/null
exit 1
