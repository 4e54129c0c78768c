#!/bin/sh
# Starts, as root, the mail servers the mail viewer's tests and tries use: a POP3 server (Debian's
# dovecot-pop3d) on 127.0.0.1:110, and an SMTP server (Python 3.11's smtpd) on 127.0.0.1:25 that
# delivers each message to the Maildir of its recipient's local part, where the POP3 server reads it.
# One mailbox: user mailtest, password mailtest, address mailtest@localhost. Their files go to the
# folder given (default /tmp/mailtest). A dovecot the package started is stopped first. Stop them with:
#   kill $(cat DIR/smtp.pid) $(cat DIR/run/master.pid)
set -e
dir=${1:-/tmp/mailtest}
mkdir -p "$dir/run" "$dir/mail"
chown nobody:nogroup "$dir/mail"
echo "mailtest:{PLAIN}mailtest:$(id -u nobody):$(id -g nobody)::$dir/mail/mailtest" > "$dir/users"
cat > "$dir/dovecot.conf" <<EOF
protocols = pop3
listen = 127.0.0.1
base_dir = $dir/run
log_path = $dir/dovecot.log
ssl = no
disable_plaintext_auth = no
passdb {
  driver = passwd-file
  args = scheme=PLAIN $dir/users
}
userdb {
  driver = passwd-file
  args = $dir/users
}
mail_location = maildir:~/Maildir
EOF
dovecot stop 2>/dev/null || true
dovecot -c "$dir/dovecot.conf"
python3 -W ignore - "$dir/mail" > "$dir/smtp.log" 2>&1 <<'EOF' &
import asyncore, mailbox, os, smtpd, sys
class MaildirServer(smtpd.SMTPServer):
	def process_message(self, peer, mailfrom, rcpttos, data, **kwargs):
		for rcpt in rcpttos:
			home = os.path.join(sys.argv[1], rcpt.split('@')[0])
			os.makedirs(home, exist_ok=True)
			mailbox.Maildir(os.path.join(home, 'Maildir')).add(data)
MaildirServer(('127.0.0.1', 25), None)
os.setgid(os.stat(sys.argv[1]).st_gid)
os.setuid(os.stat(sys.argv[1]).st_uid)
asyncore.loop()
EOF
echo $! > "$dir/smtp.pid"
