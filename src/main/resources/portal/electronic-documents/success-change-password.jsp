<html><body><p>La clave fue cambiada.</p></body></html>
