-- prosody for the app's chat, on loopback only, started by stubs/services (which sets SHOWUP_SERVICES)
local services = ENV_SHOWUP_SERVICES or "/work/main/.services"
run_as_root = true
pidfile = services .. "/prosody/prosody.pid"
data_path = services .. "/prosody/data"
certificates = services .. "/prosody/certs"
log = { info = services .. "/prosody/prosody.log"; error = services .. "/prosody/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "saslauth", "roster", "disco", "ping", "register", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
allow_registration = true

VirtualHost "xmpp.eventhub.example"
